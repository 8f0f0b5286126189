/*
 * Applies a fetched transaction page to screen state: records the selected account, replaces or
 * extends the log list, stores the next cursor, then sets loaded last.
 */
package com.ralvero.yeyu.ui.screens

import com.ralvero.yeyu.data.ApiService
import com.ralvero.yeyu.data.BeanAccount
import com.ralvero.yeyu.data.BeanTxn

internal suspend fun loadBeanLogs(
    acc: BeanAccount,
    more: Boolean,
    page: ApiService.TxnPage,
    selectedAccount: androidx.compose.runtime.MutableState<BeanAccount?>,
    logs: androidx.compose.runtime.MutableState<List<BeanTxn>>,
    cursor: androidx.compose.runtime.MutableState<Long?>,
    loaded: androidx.compose.runtime.MutableState<Boolean>,
) {
    selectedAccount.value = acc
    // When loading more, append only entries whose id is not already shown
    logs.value = if (more) logs.value + page.list.filter { t -> logs.value.none { it.id == t.id } } else page.list
    // Null when the page carries no next cursor.
    cursor.value = page.nextCursor
    loaded.value = true
}
