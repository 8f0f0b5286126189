package com.ralvero.yeyu.ui.screens

import androidx.compose.runtime.MutableState
import com.ralvero.yeyu.data.Post

/**
 * Replaces postState with a copy of post, keeping post's other fields unchanged.
 */
internal fun applyLikeStateCopy(post: Post, count: Int, liked: Boolean, postState: MutableState<Post>) { postState.value = post.copy(count = count, liked = liked) }
