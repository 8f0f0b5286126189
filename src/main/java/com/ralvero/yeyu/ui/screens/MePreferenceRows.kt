/*
 * Renders the preference rows that follow the account rows. Font size goes through the onFontSize
 * callback, while the other rows only write a key into the shared openSheet state for the caller
 * to read. The save and feedback helpers set that state back to an empty string.
 */
package com.ralvero.yeyu.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralvero.yeyu.data.Account
import com.ralvero.yeyu.data.SettingsStore
import com.ralvero.yeyu.ui.components.AppIcons
import com.ralvero.yeyu.ui.components.DividerLine
import com.ralvero.yeyu.ui.components.SettingsRow

/**
 * Each row's onClick sets openSheet to a key naming the sheet to open: "chat", "sign" or "feedback".
 */
@Composable
internal fun MePreferenceRows(
    onFontSize: () -> Unit,
    account: Account,
    openSheet: MutableState<String>
) {
    SettingsRow("字体大小", icon = AppIcons.font, value = fontLevelLabel(SettingsStore.fontSizeLevel), onClick = onFontSize)
    DividerLine(Modifier.padding(start = 16.dp))
    SettingsRow("聊天设置", icon = AppIcons.message, value = "阅读回执·在线状态", onClick = { openSheet.value = "chat" })
    DividerLine(Modifier.padding(start = 16.dp))
    // A blank signature shows "未设置"; longer text is cut to 12 characters, so a 20-character
    // signature shows only its first 12.
    SettingsRow("个性签名", icon = AppIcons.signature, value = account.signature.ifBlank { "未设置" }.take(12), onClick = { openSheet.value = "sign" })
    DividerLine(Modifier.padding(start = 16.dp))
    SettingsRow("投诉与建议", icon = AppIcons.feedback, onClick = { openSheet.value = "feedback" })
}
