package com.ralvero.yeyu.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralvero.yeyu.data.BoundAccount
import com.ralvero.yeyu.ui.components.DividerLine
import com.ralvero.yeyu.ui.components.showToast

/**
 * 账号切换页的已绑定账号列表：每行一个 AccountRow，行间加分割线。
 */
private class AccountSwitchList(
    val accounts: MutableState<List<BoundAccount>>,
    val context: Context,
    val onSwitched: () -> Unit,
    val confirmRemove: MutableState<BoundAccount?>,
    val switching: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        val ax = accounts.value
        // The current account, or the only one left, gets no remove action, so it can never be
        // removed from this list.
        ax.forEachIndexed { idx, acct ->
            val remove = if (acct.isCurrent || accounts.value.size <= 1) null else { { confirmRemove.value = acct } }
            // Taps are ignored while a switch is in progress; tapping the current account only
            // shows a toast.
            AccountRow(acct, remove, {
                if (acct.isCurrent) context.showToast("当前已是该账号")
                else if (!switching.value) switching.switchTo(context, onSwitched, acct)
            })
            if (idx != accounts.value.lastIndex) DividerLine(modifier = Modifier.padding(start = 16.dp))
        }
    }
}
