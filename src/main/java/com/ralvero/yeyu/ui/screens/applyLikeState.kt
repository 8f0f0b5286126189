/*
 * Replaces the held Post with a copy carrying the given like count and liked flag.
 */
package com.ralvero.yeyu.ui.screens

import androidx.compose.runtime.MutableState
import com.ralvero.yeyu.data.Post

internal fun applyLikeState(post: Post, count: Int, liked: Boolean, postState: MutableState<Post>) { postState.value = post.copy(likeCount = count, liked = liked) }
