package com.ralvero.yeyu.ui.screens

import androidx.compose.runtime.MutableState

import com.ralvero.yeyu.data.DeviceInfo

private suspend fun applyDeviceList(
    list: List<DeviceInfo>,
    devices: MutableState<List<DeviceInfo>>,
    loaded: MutableState<Boolean>,
) {
    // The list is assigned before the loaded flag, so the flag follows the data.
    devices.value = list
    loaded.value = true
}
