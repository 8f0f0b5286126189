/*
 * Toggles a post's like through ApiService and applies the returned result to postState via
 * runSwitch.
 */
package com.ralvero.yeyu.ui.screens

import androidx.compose.runtime.MutableState
import com.ralvero.yeyu.data.ApiService
import com.ralvero.yeyu.data.Post

internal suspend fun toggleLikeAndApply(post: Post, postState: MutableState<Post>, runSwitch: suspend (suspend () -> Unit) -> Unit) {
                    // The pair's first value becomes the liked flag and its second the count.
                    ApiService.toggleLike(post.id).let { likeResult -> runSwitch { applyLikeState(post, likeResult.second, likeResult.first, postState) } }
}
