/*
 * Sends the picked place to conversation convId through ConversationStore, or calls err when no
 * place is available.
 */
package com.ralvero.yeyu.ui.screens

import com.ralvero.yeyu.data.ConversationStore
import com.ralvero.yeyu.data.MediaPicker

internal fun sendLocation(
    p: MediaPicker.Place?,
    err: (String) -> Unit,
    convId: Long,
) {
    if (p == null) {
        err("获取位置失败，请打开定位后重试")
    } else {
        ConversationStore.sendLocation(convId, p.lat, p.lng, p.name)
    }
}
