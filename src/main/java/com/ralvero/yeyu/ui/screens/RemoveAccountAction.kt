/*
 * Carries the same phone, accounts and loaded states that reload writes, so the refreshed list
 * lands in them.
 */
package com.ralvero.yeyu.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.ralvero.yeyu.data.ApiService
import com.ralvero.yeyu.data.BoundAccount
import com.ralvero.yeyu.ui.components.showToast

/**
 * 退出某个已绑定账号：调接口后重载列表，再通过 wrap 提示已退出。
 */
internal class RemoveAccountAction(
    val account: BoundAccount,
    val phone: MutableState<String?>,
    val accounts: MutableState<List<BoundAccount>>,
    val loaded: MutableState<Boolean>,
    val context: Context,
) : suspend (suspend (suspend () -> Unit) -> Unit) -> Unit {
    override suspend fun invoke(wrap: suspend (suspend () -> Unit) -> Unit) {
        // If this request throws, the reload and the toast below are both skipped.
        ApiService.removeAccount(account.id)
        reload(phone, accounts, loaded, context)
        wrap { context.showToast("已退出账号「${account.nickname}」") }
    }
}
