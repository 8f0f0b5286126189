/*
 * Holds at most one scan result as observable Compose state, where put replaces it and take
 * returns and clears it.
 */
package com.ralvero.yeyu.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * 扫码结果暂存。
 * 写入 (type, value),空白值忽略;take 取走并清空。
 */
object PendingScan {
    var pending by mutableStateOf<Pair<String, String>?>(null)
        private set

    fun put(type: String, value: String) {
        // Blank values leave any earlier pending result untouched.
        if (value.isBlank()) return
        pending = type to value
    }

    fun take(): Pair<String, String>? {
        val r = pending
        pending = null
        return r
    }

    fun clear() { pending = null }
}
