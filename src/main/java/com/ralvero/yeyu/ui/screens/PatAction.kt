package com.ralvero.yeyu.ui.screens

import com.ralvero.yeyu.data.ApiService

internal suspend inline fun PatAction(sid: Long, runOnUi: suspend (suspend () -> Unit) -> Unit) {
    ApiService.pat(sid)
    // The empty block still goes through runOnUi once the pat request has returned.
    runOnUi { }
}
