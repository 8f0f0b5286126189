/*
 * Account and security settings page. It shows the current account's phone and password state from
 * AccountStore. When first composed, it fetches the device and bound-account counts once through
 * Api.run. Every navigation and logout decision goes to the caller's callbacks.
 */
package com.ralvero.yeyu.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.ralvero.yeyu.data.AccountStore
import com.ralvero.yeyu.data.Api
import com.ralvero.yeyu.ui.components.AppIcons
import com.ralvero.yeyu.ui.components.DividerLine
import com.ralvero.yeyu.ui.components.ScreenTopBar
import com.ralvero.yeyu.ui.components.SectionCard
import com.ralvero.yeyu.ui.components.SettingsRow
import com.ralvero.yeyu.ui.components.showToast
import com.ralvero.yeyu.ui.theme.bgLight

/** 账号与安全：手机号、登录密码、登录设备数、已绑定账号数，及切换 / 退出登录入口 */
@Composable
fun AccountSettingsScreen(
    onBack: () -> Unit,
    onRequestSwitch: () -> Unit,
    onRequestRelogin: () -> Unit,
    onToDevices: () -> Unit,
    onToChangePassword: () -> Unit,
    onLogout: () -> Unit,
) {
    val ctx = LocalContext.current
    // Both counts start at 0, so the rows read "0 台" and "0 个" until they are set; the two states
    // are handed to AccountSettingsLoader below.
    val deviceCount = remember { mutableStateOf(0) }
    val accountCount = remember { mutableStateOf(0) }
    // Keyed on Unit, so the fetch runs once each time the screen enters composition, not on
    // recomposition; the String passed to the trailing callback is shown as a toast.
    LaunchedEffect(Unit) { Api.run(AccountSettingsLoader(deviceCount, accountCount)) { showToast(ctx, it) } }
    // Read afresh on every recomposition rather than remembered.
    val me = AccountStore.current
    Column(Modifier.fillMaxSize().background(bgLight).windowInsetsPadding(WindowInsets.statusBars)) {
        ScreenTopBar("账号与安全", onBack)
        SectionCard {
            // The phone row is display-only: it has an empty onClick and no arrow.
            SettingsRow("手机号", icon = AppIcons.phone, value = me.phone, showArrow = false, onClick = {})
            DividerLine(Modifier.padding(start = 16.dp))
            // Both password states open the change-password callback; only the label differs.
            SettingsRow("登录密码", icon = AppIcons.lock, value = if (me.hasPassword) "修改" else "未设置", onClick = onToChangePassword)
            DividerLine(Modifier.padding(start = 16.dp))
            SettingsRow("登录设备", icon = AppIcons.devices, value = "${deviceCount.value} 台", onClick = onToDevices)
            DividerLine(Modifier.padding(start = 16.dp))
            // Shows the count held in accountCount, while the tap goes to onRequestSwitch.
            SettingsRow("切换账号", icon = AppIcons.switchAccount, value = "${accountCount.value} 个", onClick = onRequestSwitch)
        }
        Spacer(Modifier.height(10.dp))
        SectionCard {
            SettingsRow("登录其他账号", icon = AppIcons.account, onClick = onRequestRelogin)
            DividerLine(Modifier.padding(start = 16.dp))
            SettingsRow("退出登录", icon = AppIcons.logout, onClick = onLogout)
        }
    }
}
