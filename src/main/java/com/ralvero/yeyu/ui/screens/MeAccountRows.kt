/*
 * Renders four account settings rows separated by dividers inset 16 dp. Three rows hand their
 * clicks to caller callbacks, while the QR row only sets showQr to true for the caller to react
 * to.
 */
package com.ralvero.yeyu.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralvero.yeyu.data.CollectionStore
import com.ralvero.yeyu.ui.components.AppIcons
import com.ralvero.yeyu.ui.components.DividerLine
import com.ralvero.yeyu.ui.components.SettingsRow

@Composable
internal fun MeAccountRows(
    onAccounts: () -> Unit,
    onProfile: () -> Unit,
    onCollections: () -> Unit,
    showQr: MutableState<Boolean>
) {
    SettingsRow("账号与安全", icon = AppIcons.shield, onClick = onAccounts)
    DividerLine(Modifier.padding(start = 16.dp))
    SettingsRow("编辑资料", icon = AppIcons.edit, onClick = onProfile)
    DividerLine(Modifier.padding(start = 16.dp))
    SettingsRow("我的二维码", icon = AppIcons.qrCode, onClick = { showQr.value = true })
    DividerLine(Modifier.padding(start = 16.dp))
    // The count is read from CollectionStore.items when the row composes, so three stored items
    // show "3 条".
    SettingsRow("我的收藏", icon = AppIcons.star, value = "${CollectionStore.items.size} 条", onClick = onCollections)
}
