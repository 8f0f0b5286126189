/*
 * Supplies the HTTP and WebSocket server addresses from BuildConfig. init removes any base URL
 * stored in preferences and resets the in-memory override, and setOverride only logs.
 */
package com.ralvero.yeyu.data

import android.content.Context
import android.util.Log
import com.ralvero.yeyu.BuildConfig

// 接口地址：正式包封死，不允许改接口地址。setOverride 一律忽略，
// init 清理老版本遗留的 override 值。
object ApiConfig {
    private const val PREFS = "talktool_debug"
    private const val KEY_BASE = "base_url"

    /**
     * Volatile, so a reset made by init is seen by baseUrl and wsUrl on any thread.
     */
    @Volatile private var override: String? = null

    /** 清掉任何老版本遗留的 override，恒用默认地址 */
    fun init(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().remove(KEY_BASE).apply()
        override = null
    }

    fun setOverride(context: Context, url: String?) {
        // 正式包锁死，仅日志提示，不写盘也不生效
        Log.w("ApiConfig", "正式包不允许切换接口地址，已忽略：$url")
    }

    val baseUrl: String
        get() = override ?: BuildConfig.API_BASE_URL.trimEnd('/')

    val wsUrl: String
        get() = override?.replaceFirst("http", "") ?: BuildConfig.WS_URL

    /**
     * Slashes are trimmed on both sides, so "/user" and "user" give the same URL.
     */
    fun api(path: String): String = "$baseUrl/${path.trimStart('/')}"
}
