/*
 * Sends a report for a post, then hands a block to onMain.
 */
package com.ralvero.yeyu.ui.screens

import com.ralvero.yeyu.data.ApiService

suspend fun reportPost(postId: Long, reason: String, onMain: suspend (suspend () -> Unit) -> Unit) {
    // If report throws, the exception propagates and onMain is not reached.
    ApiService.report(3, postId, reason)
    onMain {
    }
}
