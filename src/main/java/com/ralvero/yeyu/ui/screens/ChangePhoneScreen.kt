/*
 * Collects a new phone number and an SMS code, then hands both states to changePhoneAndRefresh
 * inside Api.run. The code is requested for the typed number, not the currently bound one shown in
 * the hint. The submitting flag disables the button during a request and is cleared with a toast
 * on failure; the success path belongs to changePhoneAndRefresh, which also receives onBack and
 * submitting.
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

/** 更换绑定手机号：新手机号 + 发到新手机号的短信验证码 */
@Composable
fun ChangePhoneScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val phone = remember { mutableStateOf("") }
    val code = remember { mutableStateOf("") }
    val submitting = remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().background(Color.White).windowInsetsPadding(WindowInsets.statusBars).imePadding()) {
        ScreenTopBar("更换手机号", onBack)
        Text("当前手机号 ${AccountStore.current.phone}，更换后其他设备将退出登录", color = textHint, fontSize = 13.sp,
            modifier = Modifier.padding(16.dp))
        // Only the keyboard type is set; the number's length and format are not checked on this
        // screen.
        InputBox(phone.value, { phone.value = it }, "新手机号", FormPadding, keyboard = KeyboardType.Phone)
        // Same six-character cap as the password screen: a longer edit is dropped whole.
        InputBox(code.value, { if (it.length <= 6) code.value = it }, "短信验证码", FormPadding, keyboard = KeyboardType.Number) {
            SendCodeText {
                // phone.value is read when the link is tapped, so the code goes to whatever number
                // is typed at that moment.
                Api.run({ ui -> ApiService.sendChangePhoneSms(phone.value); ui { showToast(ctx, "验证码已发送") } }) { showToast(ctx, it) }
            }
        }
        Box(Modifier.padding(16.dp)) {
            PrimaryButton(text = if (submitting.value) "提交中…" else "确认更换",
                enabled = !submitting.value && phone.value.isNotBlank() && code.value.isNotBlank()) {
                submitting.value = true
                Api.run({ ui -> changePhoneAndRefresh(phone, code, ctx, onBack, submitting, ui) }) {
                    submitting.value = false
                    showToast(ctx, it)
                }
            }
        }
    }
}
