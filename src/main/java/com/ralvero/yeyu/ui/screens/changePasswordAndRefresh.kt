/*
 * Submits a password change using three state values, refreshes the session, then hands the
 * completion step to launchGuarded.
 */
package com.ralvero.yeyu.ui.screens

import android.content.Context

import com.ralvero.yeyu.data.ApiService
import com.ralvero.yeyu.data.Session

internal suspend fun changePasswordAndRefresh(
    oldPwd: androidx.compose.runtime.MutableState<String>,
    newPwd: androidx.compose.runtime.MutableState<String>,
    code: androidx.compose.runtime.MutableState<String>,
    context: Context,
    onBack: () -> Unit,
    submitting: androidx.compose.runtime.MutableState<Boolean>,
    launchGuarded: suspend (suspend () -> Unit) -> Unit,
) {
    // If this call throws, the refresh and completion step are skipped and the exception
    // propagates.
    ApiService.changePassword(oldPwd.value, newPwd.value, code.value)
    Session.refreshMe()
    launchGuarded { changePasswordDone(context, onBack, submitting) }
}
