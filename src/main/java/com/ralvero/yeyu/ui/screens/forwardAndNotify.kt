/*
 * Forwards a post to the given ids through ApiService, then calls runSwitch with an action that
 * does nothing.
 */
package com.ralvero.yeyu.ui.screens

import com.ralvero.yeyu.data.ApiService

internal suspend fun forwardAndNotify(postId: Long, ids: List<Long>, runSwitch: suspend (suspend () -> Unit) -> Unit) {
                                        ApiService.forward(postId, ids)
                                        runSwitch(::emptyDetailAction)
}
