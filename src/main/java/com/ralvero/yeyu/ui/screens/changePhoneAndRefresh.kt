/*
 * Submits a phone change using two state values, refreshes the session, then hands the completion
 * step to launchGuarded.
 */
package com.ralvero.yeyu.ui.screens

import android.content.Context

import com.ralvero.yeyu.data.ApiService
import com.ralvero.yeyu.data.Session

internal suspend fun changePhoneAndRefresh(
    phone: androidx.compose.runtime.MutableState<String>,
    code: androidx.compose.runtime.MutableState<String>,
    context: Context,
    onBack: () -> Unit,
    submitting: androidx.compose.runtime.MutableState<Boolean>,
    launchGuarded: suspend (suspend () -> Unit) -> Unit,
) {
    // If this call throws, neither the refresh nor the completion step runs.
    ApiService.changePhone(phone.value, code.value)
    Session.refreshMe()
    launchGuarded { changePhoneDone(context, onBack, submitting) }
}
