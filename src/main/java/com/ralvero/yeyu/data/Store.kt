/*
 * Keeps small values in one private SharedPreferences file and gives each account its own
 * namespace by putting the account ID in front of every key, so one account's values can be read,
 * written or wiped without touching another's. init must run before any other call, because prefs
 * is lateinit and every accessor reads it. Each account also keeps a newline-joined activity log,
 * and entries are stamped with the local time from now().
 */
package com.ralvero.yeyu.data

import android.content.Context
import android.content.SharedPreferences
import java.util.Calendar

/**
 * 轻量本地存储（SharedPreferences 文件 talktool）
 * 每账号的键带上账号 ID 前缀，可按账号独立存储与清理。
 */
object Store {
    lateinit var prefs: SharedPreferences
        private set

    /**
     * Set when the object loads; init sets it again, so the minute count runs from the init call.
     */
    private var start: Long = System.currentTimeMillis()

    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences("talktool", Context.MODE_PRIVATE)
        // sessionMinutes() counts from this launch.
        start = System.currentTimeMillis()
    }

    /**
     * For example, account 7 with key "logs" gives "acct_7_logs".
     */
    fun accountKey(accountId: Long, key: String) = "acct_${accountId}_$key"

    /* ---------- 每账号独立存储 ---------- */
    fun getString(accountId: Long, key: String, def: String? = null): String? =
        prefs.getString(accountKey(accountId, key), def)

    fun putString(accountId: Long, key: String, value: String?) {
        prefs.edit().putString(accountKey(accountId, key), value).apply()
    }

    fun getInt(accountId: Long, key: String, def: Int = 0) = prefs.getInt(accountKey(accountId, key), def)
    fun putInt(accountId: Long, key: String, value: Int) {
        prefs.edit().putInt(accountKey(accountId, key), value).apply()
    }

    fun getBool(accountId: Long, key: String, def: Boolean = false) =
        prefs.getBoolean(accountKey(accountId, key), def)

    fun putBool(accountId: Long, key: String, value: Boolean) {
        prefs.edit().putBoolean(accountKey(accountId, key), value).apply()
    }

    /** 清空某账号的本地缓存：删除其所有每账号键 */
    fun clearAccount(accountId: Long) {
        // An empty key gives the bare prefix "acct_7_", which matches only account 7's keys;
        // account 70's keys start with "acct_70_" and are kept.
        val pre = accountKey(accountId, "")
        val e = prefs.edit()
        prefs.all.keys.filter { it.startsWith(pre) }.forEach { e.remove(it) }
        e.apply()
    }

    /* ---------- 对话日志（每账号独立，最新在前，最多 200 条）：time|type|note|amount ---------- */
    fun logs(accountId: Long): List<String> =
        (prefs.getString(accountKey(accountId, "logs"), "") ?: "").split("\n").filter { it.isNotBlank() }

    fun log(accountId: Long, type: String, note: String, amount: Int) {
        // The new entry goes first, so the list runs from newest to oldest; take(200) drops the
        // oldest entries past 200.
        val list = listOf("${now()}|$type|$note|$amount").plus(logs(accountId)).take(200)
        prefs.edit().putString(accountKey(accountId, "logs"), list.joinToString("\n")).apply()
    }

    /* ---------- 会话时长（分钟） ---------- */
    fun sessionMinutes(): Long = (System.currentTimeMillis() - start) / 60000

    fun now(): String {
        val c = Calendar.getInstance()
        // Calendar.MONTH starts at zero, hence the +1; the result looks like "yyyy-MM-dd HH:mm".
        return "%04d-%02d-%02d %02d:%02d".format(
            c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
            c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE),
        )
    }

    /**
     * The first ten characters of now() are the yyyy-MM-dd part.
     */
    fun nowDate(): String = now().substring(0, 10)
}
