/*
 * Pats a user through ApiService, then invokes runOnUi with an empty block.
 */
package com.ralvero.yeyu.ui.screens

import com.ralvero.yeyu.data.ApiService

internal suspend inline fun PatAction(userId: Long, runOnUi: suspend (suspend () -> Unit) -> Unit) {
    ApiService.pat(userId)
    runOnUi { }
}
