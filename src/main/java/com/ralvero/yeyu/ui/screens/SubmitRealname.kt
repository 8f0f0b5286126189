/*
 * Submits the typed name and ID, reads back the new status, refreshes the session, then hands the
 * status to realnameSubmitted through runBlock.
 */
package com.ralvero.yeyu.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.ralvero.yeyu.data.ApiService
import com.ralvero.yeyu.data.Session

internal suspend fun submitRealname(
    inputName: MutableState<String>, inputId: MutableState<String>, context: Context,
    submitting: MutableState<Boolean>,
    statusState: MutableState<Int>, name: MutableState<String>,
    maskedId: MutableState<String>,
    runBlock: suspend (suspend () -> Unit) -> Unit
) {
    // Only the name is trimmed; the ID is sent as typed.
    ApiService.realname(inputName.value.trim(), inputId.value)
    val rs = ApiService.realnameStatus()
    Session.refreshMe()
    runBlock { realnameSubmitted(rs, context, submitting, statusState, inputName, name, maskedId) }
}
