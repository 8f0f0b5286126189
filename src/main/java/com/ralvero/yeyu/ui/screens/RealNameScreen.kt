/*
 * Shows the user's real-name verification state and, while the user is unverified, a form for
 * submitting a name and an ID number. On first composition a LaunchedEffect has Api.run call
 * loadRealname with the status, name and maskedId states, and any error becomes a toast. While
 * status stays 0 the form is shown. Submitting sets submitting to true and hands every input and
 * result state to submitRealname. Once status is non-zero, the column switches to read-only rows.
 */
package com.ralvero.yeyu.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import com.ralvero.yeyu.ui.theme.brandBlue
import com.ralvero.yeyu.ui.theme.textHint
import com.ralvero.yeyu.ui.theme.textPrimary

/** 实名认证：未认证时填写姓名和身份证号提交，提交后显示服务器返回的状态和打码信息 */
@Composable
fun RealNameScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    // Starts at 0, so the form is what shows until loadRealname writes another status.
    val status = remember { mutableStateOf(0) }
    val name = remember { mutableStateOf("") }
    val maskedId = remember { mutableStateOf("") }
    val inputName = remember { mutableStateOf("") }
    val inputId = remember { mutableStateOf("") }
    val submitting = remember { mutableStateOf(false) }
    // With the Unit key, this load runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { Api.run({ ui -> loadRealname(status, name, maskedId, ui) }) { showToast(ctx, it) } }
    Column(Modifier.fillMaxSize().background(Color.White).windowInsetsPadding(WindowInsets.statusBars).imePadding()) {
        ScreenTopBar("实名认证", onBack)
        if (status.value != 0) {
            // 0 = 未认证；其余状态只展示，不再提交
            val label = when (status.value) { 1 -> "审核中"; 2 -> "已认证"; else -> "已提交" }
            // Each pair is a label and a value, giving three rows: the status word, the name and
            // the masked ID number.
            listOf("认证状态" to label, "姓名" to name.value, "身份证号" to maskedId.value).forEach { (k, v) ->
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp)) {
                    Text(k, color = textHint, fontSize = 15.sp, modifier = Modifier.weight(1f))
                    // The highlight is chosen by comparing the label text, so the status label
                    // here and in the list above must stay identical.
                    Text(v, color = if (k == "认证状态") brandBlue else textPrimary, fontSize = 15.sp)
                }
            }
            // Leaving the Column lambda here means the hint, inputs and button below are never
            // composed for a non-zero status.
            return@Column
        }
        Text("根据相关规定，请填写本人真实姓名和身份证号", color = textHint, fontSize = 13.sp, modifier = Modifier.padding(16.dp))
        InputBox(inputName.value, { inputName.value = it }, "真实姓名", FormPadding)
        InputBox(inputId.value, { inputId.value = it }, "身份证号", FormPadding)
        Box(Modifier.padding(16.dp)) {
            PrimaryButton(text = if (submitting.value) "提交中…" else "提交认证",
                enabled = !submitting.value && inputName.value.isNotBlank() && inputId.value.isNotBlank()) {
                // Set before the request so the button turns disabled and reads 提交中… at once.
                submitting.value = true
                Api.run({ ui -> submitRealname(inputName, inputId, ctx, submitting, status, name, maskedId, ui) }) {
                    // Only this error path visibly clears the flag; on success, clearing it is
                    // left to submitRealname.
                    submitting.value = false
                    showToast(ctx, it)
                }
            }
        }
    }
}
