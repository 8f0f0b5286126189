/*
 * Collects a post through ApiService, then hands the flag-and-toast update to the caller's
 * runSwitch.
 */
package com.ralvero.yeyu.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.ralvero.yeyu.data.ApiService
import com.ralvero.yeyu.data.Post

internal suspend fun collectPostAndNotify(post: Post, context: Context, collected: MutableState<Boolean>, runSwitch: suspend (suspend () -> Unit) -> Unit) {
                        // If this call throws, nothing below runs.
                        ApiService.collectPost(post.id)
                        runSwitch { showCollectedToast(context, collected) }
}
