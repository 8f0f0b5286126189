/*
 * Collects one message through ApiService, then reloads CollectionStore and shows a success toast
 * through the caller's runOnUi callback.
 */
package com.ralvero.yeyu.ui.screens

import android.content.Context

import com.ralvero.yeyu.data.ApiService
import com.ralvero.yeyu.data.CollectionStore
import com.ralvero.yeyu.ui.components.showToast

internal suspend inline fun Context.CollectMessageAction(
    msgId: String,
    runOnUi: suspend (suspend () -> Unit) -> Unit
) {
    ApiService.collect(msgId)
    CollectionStore.load()
    runOnUi { showToast(this, "收藏成功") }
}
