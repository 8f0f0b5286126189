package com.ralvero.yeyu.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * 网络状态管理者
 *
 * 双维度故障判定:
 *  - OFFLINE (设备无网)
 *  - WS RECONNECTING
 */
object NetState {
    enum class Net { ONLINE, OFFLINE }
    enum class WsState { CONNECTED, CONNECTING, RECONNECTING, CLOSED }

    /** 可观察的系统网络状态 */
    var net by mutableStateOf(Net.ONLINE)
        private set

    /** 可观察的 WS 状态 */
    var ws by mutableStateOf(WsState.CLOSED)
        /**
         * Internal setter: any code in the same module may change the WS state.
         */
        internal set  // 只给 App 内部写

    /** 由系统网络回调更新设备网络状态 */
    fun updateSystemNet(hasNetwork: Boolean) {
        net = if (hasNetwork) Net.ONLINE else Net.OFFLINE
    }

    /**
     * HTTP 调用成功时调用。现为空实现,保留 API。
     */
    fun onHttpResponse() {
        // no-op: HTTP 层不参与状态判定
    }

    /**
     * HTTP 失败。当前一律忽略。
     */
    fun onHttpNetworkFail() {
        // no-op
    }

    /** 从前台回来时调用 — 已 no-op,保留 API */
    fun onForegroundResume() {
        // no-op
    }

    /**
     * 是否显示故障 banner 条。
     * (net offline) 或 (ws 重连中)
     */
    val showBar: Boolean
        get() = net == Net.OFFLINE || ws == WsState.RECONNECTING

    /** bar 显示的具体文案 */
    val barText: String
        get() = when {
            // Order matters: offline text wins; the else branch yields an empty string exactly
            // when showBar is false.
            net == Net.OFFLINE -> "网络连接已断开，请检查网络"
            ws == WsState.RECONNECTING -> "连接中断，正在重新连接…"
            else -> ""
        }

    /** 返回当前 banner 状态 (0=正常,1=WS未连接,2=net断开) */
    fun chatBannerState(): Int = when {
        // Device offline outranks every WS state, so it returns 2 even while reconnecting.
        net == Net.OFFLINE -> 2
        // Unlike showBar, CONNECTING and CLOSED also give 1 here, not only RECONNECTING.
        ws != WsState.CONNECTED -> 1
        else -> 0
    }
}
