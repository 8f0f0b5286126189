package com.ralvero.yeyu.ui.screens

import androidx.compose.runtime.MutableState
import com.ralvero.yeyu.data.ApiService
import com.ralvero.yeyu.data.Post

private suspend fun toggleLikeAndApplyCopy(post: Post, postState: MutableState<Post>, runSwitch: suspend (suspend () -> Unit) -> Unit) {
                    // The first pair value is passed as liked and the second as count; swapping
                    // them would mix up the fields.
                    ApiService.toggleLike(post.id).let { likeResult -> runSwitch { applyLikeStateCopy(post, likeResult.second, likeResult.first, postState) } }
}
