/*
 * Invoking it overwrites any transaction already held in detail with this one.
 */
package com.ralvero.yeyu.ui.screens

import androidx.compose.runtime.MutableState
import com.ralvero.yeyu.data.BeanTxn

/**
 * 把点中的这条流水记为当前要查看详情的记录。
 */
internal class BeanTxnDetailAction(val txn: BeanTxn, val detail: MutableState<BeanTxn?>) : () -> Unit {
    override fun invoke() { detail.value = txn }
}
