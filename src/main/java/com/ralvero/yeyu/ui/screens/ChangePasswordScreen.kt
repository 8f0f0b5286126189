/*
 * Collects the old password, a new password and an SMS code sent to the account's bound phone,
 * then hands them to changePasswordAndRefresh inside Api.run. The submitting flag disables the
 * button and switches its label while a request is running; the failure handler clears it and
 * toasts the message. The states themselves, not their values, are passed on along with onBack and
 * ui, so what happens after a successful change is decided by changePasswordAndRefresh.
 */
package com.ralvero.yeyu.ui.screens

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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvero.yeyu.data.AccountStore
import com.ralvero.yeyu.data.Api
import com.ralvero.yeyu.data.ApiService
import com.ralvero.yeyu.ui.components.PrimaryButton
import com.ralvero.yeyu.ui.components.ScreenTopBar
import com.ralvero.yeyu.ui.components.showToast
import com.ralvero.yeyu.ui.theme.textHint

/** 修改登录密码：新密码，连同原密码或发到绑定手机的短信验证码，由服务器核对 */
@Composable
fun ChangePasswordScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val oldPwd = remember { mutableStateOf("") }
    val newPwd = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val submitting = remember { mutableStateOf(false) }
    // Read from AccountStore.current on each composition; the same number is shown in the hint and
    // used as the SMS target.
    val phone = AccountStore.current.phone
    Column(Modifier.fillMaxSize().background(Color.White).windowInsetsPadding(WindowInsets.statusBars).imePadding()) {
        ScreenTopBar("修改登录密码", onBack)
        Text("验证码将发送至 $phone", color = textHint, fontSize = 13.sp, modifier = Modifier.padding(16.dp))
        InputBox(oldPwd.value, { oldPwd.value = it }, "原密码", FormPadding, keyboard = KeyboardType.Password, password = true)
        InputBox(newPwd.value, { newPwd.value = it }, "新密码", FormPadding, keyboard = KeyboardType.Password, password = true)
        // An edit longer than six characters is rejected whole, so pasting 1234567 keeps the
        // previous value; digits are not checked here.
        InputBox(code.value, { if (it.length <= 6) code.value = it }, "短信验证码", FormPadding, keyboard = KeyboardType.Number) {
            SendCodeText {
                // The toast is wrapped in ui so it runs through the UI hook Api.run supplies; a
                // failed send reaches the second lambda instead.
                Api.run({ ui -> ApiService.sendSms(phone); ui { showToast(ctx, "验证码已发送") } }) { showToast(ctx, it) }
            }
        }
        Box(Modifier.padding(16.dp)) {
            PrimaryButton(text = if (submitting.value) "提交中…" else "确认修改",
                enabled = !submitting.value && newPwd.value.isNotBlank()) {
                // Set before the request starts so the next recomposition already disables the
                // button against a second tap.
                submitting.value = true
                Api.run({ ui -> changePasswordAndRefresh(oldPwd, newPwd, code, ctx, onBack, submitting, ui) }) {
                    submitting.value = false
                    showToast(ctx, it)
                }
            }
        }
    }
}
