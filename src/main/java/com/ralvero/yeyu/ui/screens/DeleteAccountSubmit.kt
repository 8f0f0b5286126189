/*
 * Deactivates the account with the entered reason, then on the main thread clears the submitting
 * flag, shows a confirmation toast, drops the local login state and navigates back.
 */
package com.ralvero.yeyu.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.ralvero.yeyu.data.ApiService
import com.ralvero.yeyu.data.AppState
import com.ralvero.yeyu.ui.components.showToast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun deleteAccountSubmit(
    reason: MutableState<String>,
    context: Context,
    onBack: () -> Unit,
    submitting: MutableState<Boolean>,
) {
    // Runs on the caller's thread; if this throws, the main-thread block below never runs.
    ApiService.deactivate(reason.value)
    // The rest touches the UI, so it runs on the main thread.
    withContext(Dispatchers.Main) {
        submitting.value = false
        showToast(context, "账号已注销，30 天内登录可撤销")
        // 注销成功后清掉本地登录态再返回
        AppState.logoutLocal()
        onBack()
    }
}
