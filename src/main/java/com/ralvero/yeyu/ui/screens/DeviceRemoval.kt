package com.ralvero.yeyu.ui.screens

import android.content.Context

import androidx.compose.runtime.MutableState

import com.ralvero.yeyu.data.ApiService
import com.ralvero.yeyu.data.DeviceInfo
import com.ralvero.yeyu.ui.components.showToast
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun removeDeviceAndToast(
    dev: DeviceInfo,
    devices: MutableState<List<DeviceInfo>>,
    loaded: MutableState<Boolean>,
    context: Context,
) {
    ApiService.removeDevice(dev.id)
    // Reload runs only after removeDevice returns; a throw skips both reload and toast.
    reloadDevices(devices, loaded, context)
    // The toast must be shown on the main thread; the calls above run on the caller's IO thread.
    withContext(Dispatchers.Main) { showToast(context, "已退出该设备") }
}
