/*
 * Forwards bound accounts to a callback, skipping the call when empty.
 */
package com.ralvero.yeyu.ui.screens

import com.ralvero.yeyu.data.BoundAccount

// 绑定的账号
private fun pickAccounts(pick: List<BoundAccount>, onNeedPick: (List<BoundAccount>) -> Unit) {
    if (pick.isNotEmpty()) onNeedPick(pick)
}
