package com.ralvero.yeyu.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * 扫码结果的「待领取」总线。
 *
 * 扫码页扫完把结果 put 进来，填码页再 take() 取出来填进字段。
 *
 * 注意：只保留一个 pending 值；连扫多个码只取最后一个。结果被 take() 后立即清空，
 * 防止下次再被自动填充。
 */
object ScanResult {
    /** first 为类型，second 为扫到的值 */
    var pending by mutableStateOf<Pair<String, String>?>(null)
        private set

    fun put(type: String, value: String) {
        // A blank scan is ignored, so an earlier pending value stays.
        if (value.isBlank()) return
        pending = type to value
    }

    /** 拿走当前 pending 值并清空。没有 pending 时返回 null。 */
    fun take(): Pair<String, String>? {
        val v = pending
        // Cleared straight after reading, so the same value is never returned twice.
        pending = null
        return v
    }

    /** 不管有没有，强制清空。 */
    fun clear() { pending = null }
}
