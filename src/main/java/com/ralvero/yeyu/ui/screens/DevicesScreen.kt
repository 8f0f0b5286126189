/*
 * Lists the account's login devices in one card and lets the user sign out any row that is neither
 * this device nor already kicked. Three remembered states drive the screen: the device list, a
 * loaded flag, and the device waiting for confirmation. On the first composition reloadDevices
 * receives the list and flag holders. Tapping 移除 only stores that device in confirm. The dialog at
 * the bottom then runs removeDeviceAndToast through Api.run and passes any failure message to
 * showToast.
 */
package com.ralvero.yeyu.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvero.yeyu.data.Api
import com.ralvero.yeyu.data.DeviceInfo
import com.ralvero.yeyu.ui.components.DividerLine
import com.ralvero.yeyu.ui.components.ScreenTopBar
import com.ralvero.yeyu.ui.components.SectionCard
import com.ralvero.yeyu.ui.components.showToast
import com.ralvero.yeyu.ui.theme.bgLight
import com.ralvero.yeyu.ui.theme.brandBlue
import com.ralvero.yeyu.ui.theme.dangerRed
import com.ralvero.yeyu.ui.theme.textHint
import com.ralvero.yeyu.ui.theme.textPrimary

/** 登录设备：列出登录过的设备，可让本机以外的设备退出登录 */
@Composable
fun DevicesScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val devices = remember { mutableStateOf<List<DeviceInfo>>(emptyList()) }
    // loaded separates "not fetched yet" from "fetched and empty", so the 暂无登录设备 hint cannot
    // appear before the first load has finished.
    val loaded = remember { mutableStateOf(false) }
    // Null means no dialog is shown. A non-null device both opens ConfirmDialog and is the device
    // that removal targets.
    val confirm = remember { mutableStateOf<DeviceInfo?>(null) }
    // Keyed on Unit, so the fetch runs once each time the screen is entered, not on every
    // recomposition.
    LaunchedEffect(Unit) { reloadDevices(devices, loaded, ctx) }
    Column(Modifier.fillMaxSize().background(bgLight).windowInsetsPadding(WindowInsets.statusBars)) {
        ScreenTopBar("登录设备", onBack)
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            SectionCard {
                if (loaded.value && devices.value.isEmpty())
                    Text("暂无登录设备", color = textHint, fontSize = 13.sp, modifier = Modifier.padding(16.dp))
                devices.value.forEachIndexed { i, d ->
                    // The device this app runs on is matched by the X-Device-Id it sends.
                    val mine = d.deviceId == Api.deviceId
                    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 13.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            // A blank device name falls back to the raw device id, so the title
                            // line is never empty.
                            Text(d.deviceName.ifBlank { d.deviceId }, color = textPrimary, fontSize = 15.sp)
                            Spacer(Modifier.height(3.dp))
                            // Builds the subtitle only from parts that exist. Version "1.2" with
                            // lastActive "09:30" gives "v1.2 · 09:30"; a blank version gives just
                            // "09:30"; both blank give an empty line.
                            Text(listOf(d.appVersion.takeIf { it.isNotBlank() }?.let { "v$it" }, d.lastActive.ifBlank { null })
                                .filterNotNull().joinToString(" · "), color = textHint, fontSize = 12.sp)
                        }
                        when {
                            // Order matters: the own device is checked first and shows 本机 even if
                            // its kicked flag is set. Only rows that are neither get the clickable
                            // 移除.
                            mine -> Text("本机", color = brandBlue, fontSize = 13.sp)
                            d.kicked -> Text("已下线", color = textHint, fontSize = 13.sp)
                            else -> Text("移除", color = dangerRed, fontSize = 13.sp,
                                modifier = Modifier.clickable { confirm.value = d })
                        }
                    }
                    // Dividers go only between rows, never after the last one.
                    if (i != devices.value.lastIndex) DividerLine(Modifier.padding(start = 16.dp))
                }
            }
        }
    }
    // confirm is cleared before the request starts, so the dialog closes at once and its confirm
    // button cannot be tapped a second time for the same device.
    confirm.value?.let { d ->
        ConfirmDialog("移除设备", "「${d.deviceName}」将退出登录，需重新登录才能使用。", confirmText = "移除", danger = true,
            onConfirm = {
                confirm.value = null
                Api.run({ removeDeviceAndToast(d, devices, loaded, ctx) }) { showToast(ctx, it) }
            },
            onDismiss = { confirm.value = null })
    }
}
