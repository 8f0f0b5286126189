package com.ralvero.yeyu.ui.screens

import androidx.compose.runtime.MutableState
import com.ralvero.yeyu.data.ApiService
import com.ralvero.yeyu.data.BoundAccount

/**
 * 重载账号列表：把 b 中的手机号和账号列表写回界面状态，并标记为已加载。
 */
private class AccountReloader(
    val b: ApiService.BoundAccounts,
    val phone: MutableState<String?>,
    val accounts: MutableState<List<BoundAccount>>,
    val loaded: MutableState<Boolean>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        phone.value = b.phone
        accounts.value = b.accounts
        // Set last, so loaded turns true only after phone and accounts both hold b's values.
        loaded.value = true
    }
}
