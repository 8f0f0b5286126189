/*
 * Completion step after a phone change: clears the submitting flag, shows a confirmation toast,
 * then navigates back.
 */
package com.ralvero.yeyu.ui.screens

import android.content.Context

import com.ralvero.yeyu.ui.components.showToast

suspend fun changePhoneDone(
    context: Context,
    onBack: () -> Unit,
    submitting: androidx.compose.runtime.MutableState<Boolean>,
) {
    submitting.value = false
    context.showToast("手机号已变更，已在其他设备上退出登录")
    onBack()
}
