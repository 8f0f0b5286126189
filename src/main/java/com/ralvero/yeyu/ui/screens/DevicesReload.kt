/*
 * Fetches the signed-in device list through Api.run and writes it into Compose state from the ui
 * callback, marking it loaded; the second lambda shows what it receives as a toast.
 */
package com.ralvero.yeyu.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState

import com.ralvero.yeyu.data.Api
import com.ralvero.yeyu.data.ApiService
import com.ralvero.yeyu.data.DeviceInfo
import com.ralvero.yeyu.ui.components.showToast

private suspend fun applyDeviceList(
    list: List<DeviceInfo>,
    devices: MutableState<List<DeviceInfo>>,
    loaded: MutableState<Boolean>,
) {
    devices.value = list
    loaded.value = true
}

/** 重新拉取登录设备列表，在主线程写回界面状态；失败时提示错误 */
internal fun reloadDevices(
    devices: MutableState<List<DeviceInfo>>,
    loaded: MutableState<Boolean>,
    context: Context,
) {
    Api.run({ ui ->
        val list = ApiService.devices()
        // The fetched list is stored inside the ui block rather than directly here.
        ui { applyDeviceList(list, devices, loaded) }
    }) { showToast(context, it) }
}
