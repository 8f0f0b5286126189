/*
 * Refreshes the session, counts devices and bound accounts with two separate requests, then gives
 * wrap one block that writes both counts together. The caller's wrap decides where that block
 * runs.
 */
package com.ralvero.yeyu.ui.screens

import androidx.compose.runtime.MutableState
import com.ralvero.yeyu.data.ApiService
import com.ralvero.yeyu.data.Session

/**
 * 加载「账号设置」的设备数 / 绑定账号数，界面状态的更新交给 wrap 执行。
 */
internal class AccountSettingsLoader(
    val deviceCount: MutableState<Int>,
    val accountCount: MutableState<Int>,
) : suspend (suspend (suspend () -> Unit) -> Unit) -> Unit {
    override suspend fun invoke(wrap: suspend (suspend () -> Unit) -> Unit) {
        Session.refreshMe()
        val dc = ApiService.devices().size
        val ac = ApiService.boundAccounts().accounts.size
        wrap {
            deviceCount.value = dc
            accountCount.value = ac
        }
    }
}
