/*
 * Describes one device record, with its last activity and kicked state.
 */
package com.ralvero.yeyu.data

data class DeviceInfo(
    val id: Long,
    val deviceId: String,
    val deviceName: String,
    val appVersion: String = "",
    val lastActive: String = "",
    val kicked: Boolean = false,
)
