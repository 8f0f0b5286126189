/*
 * Completion step after a password change: clears the submitting flag, shows a confirmation toast,
 * then navigates back.
 */
package com.ralvero.yeyu.ui.screens

import android.content.Context

import com.ralvero.yeyu.ui.components.showToast

suspend fun changePasswordDone(
    context: Context,
    onBack: () -> Unit,
    submitting: androidx.compose.runtime.MutableState<Boolean>,
) {
    submitting.value = false
    context.showToast("登录密码已修改")
    onBack()
}
