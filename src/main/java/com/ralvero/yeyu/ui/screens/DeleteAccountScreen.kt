/*
 * Shows the deletion notice, an optional reason field and a submit button that only opens a
 * confirm dialog. Confirming sets submitting, which disables the button and changes its label,
 * then runs deleteAccountSubmit in Api.run with the reason state, context, onDone and submitting.
 * The failure lambda clears submitting and shows the error, so the user can try again.
 */
package com.ralvero.yeyu.ui.screens

import androidx.activity.compose.LocalOnBackPressedDispatcherOwner
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvero.yeyu.data.Api
import com.ralvero.yeyu.ui.components.PrimaryButton
import com.ralvero.yeyu.ui.components.ScreenTopBar
import com.ralvero.yeyu.ui.components.showToast
import com.ralvero.yeyu.ui.theme.textSecondary

/** 注销账号：可填原因，确认后注销并回到登录页；30 天内重新登录可撤销 */
@Composable
fun DeleteAccountScreen(onDone: () -> Unit) {
    val ctx = LocalContext.current
    // The route gives no back callback, so the top bar goes back like the system back key.
    val dispatcher = LocalOnBackPressedDispatcherOwner.current?.onBackPressedDispatcher
    val reason = remember { mutableStateOf("") }
    val submitting = remember { mutableStateOf(false) }
    val confirm = remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().background(Color.White).windowInsetsPadding(WindowInsets.statusBars).imePadding()) {
        // When no dispatcher owner is present, the back arrow does nothing.
        ScreenTopBar("注销账号", { dispatcher?.onBackPressed() })
        Text("注销后将退出登录，账号不再可用。30 天内重新登录可撤销注销。",
            color = textSecondary, fontSize = 14.sp, lineHeight = 22.sp, modifier = Modifier.padding(16.dp))
        InputBox(reason.value, { reason.value = it }, "注销原因（选填）", FormPadding)
        Box(Modifier.padding(16.dp)) {
            // The button never submits directly; it only raises the confirm dialog.
            PrimaryButton(text = if (submitting.value) "提交中…" else "申请注销", enabled = !submitting.value) { confirm.value = true }
        }
    }
    if (confirm.value) {
        ConfirmDialog("确认注销", "注销后将退出登录，确定继续吗？", confirmText = "注销", danger = true,
            onConfirm = {
                confirm.value = false
                submitting.value = true
                Api.run({ deleteAccountSubmit(reason, ctx, onDone, submitting) }) {
                    // Resetting submitting re-enables the button after a failed request.
                    submitting.value = false
                    showToast(ctx, it)
                }
            },
            onDismiss = { confirm.value = false })
    }
}
