/*
 * Fetches the bound-account list inside an Api.run block and hands the result to AccountReloader
 * through the block's ui function, which copies the phone and accounts into the caller's states
 * and then marks them loaded. RemoveAccountAction also calls reload after a removal.
 */
package com.ralvero.yeyu.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.ralvero.yeyu.data.Api
import com.ralvero.yeyu.data.ApiService
import com.ralvero.yeyu.data.BoundAccount
import com.ralvero.yeyu.ui.components.showToast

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
        // Set after phone and accounts, so loaded never turns true before both hold their new
        // values.
        loaded.value = true
    }
}

/** 重新拉取已绑定账号，在主线程由 AccountReloader 写回；失败时提示错误 */
internal fun reload(
    phone: MutableState<String?>,
    accounts: MutableState<List<BoundAccount>>,
    loaded: MutableState<Boolean>,
    context: Context,
) {
    Api.run({ ui ->
        val b = ApiService.boundAccounts()
        ui(AccountReloader(b, phone, accounts, loaded))
    }) { showToast(context, it) }
}
