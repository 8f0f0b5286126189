/*
 * Fetches the real-name status, then passes the update to runBlock so the caller decides how
 * applyRealnameStatus is run.
 */
package com.ralvero.yeyu.ui.screens

import androidx.compose.runtime.MutableState
import com.ralvero.yeyu.data.ApiService

internal suspend fun loadRealname(
    statusState: MutableState<Int>, name: MutableState<String>, maskedId: MutableState<String>,
    runBlock: suspend (suspend () -> Unit) -> Unit
) {
    val s = ApiService.realnameStatus()
    runBlock { applyRealnameStatus(s, statusState, name, maskedId) }
}
