/*
 * Keeps the app's settings as Compose-observable state in one singleton, loading per-account
 * values from Store and syncing some switches with the server through Api.run and ApiService. Call
 * init first: it sets accountId, and every later Store write uses that id as its key. applyMe then
 * overlays server-side flags. Read receipt and friend verification change state at once and
 * restore the previous value, setting lastError, if the call fails; loadSystem fetches config,
 * lines and teen rules in three separate runCatching blocks, so one failure does not skip the
 * rest.
 */
package com.ralvero.yeyu.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.jsonPrimitive

object SettingsStore {
    var accountId by mutableStateOf(0L)
        private set

    var fontSizeLevel by mutableStateOf(1) // 0..3，持久化到本地，对应 fontScale
    @get:JvmName("readReceiptState")
    var readReceipt by mutableStateOf(true)
    @get:JvmName("onlineVisibleState")
    var onlineVisible by mutableStateOf(true)
    @get:JvmName("friendVerifyState")
    var friendVerify by mutableStateOf(true)
    @get:JvmName("youthModeState")
    var youthMode by mutableStateOf(false)
    @get:JvmName("payPwdState")
    var hasPayPwd by mutableStateOf(false)
    var lineIndex by mutableStateOf(0)
        private set
    var lines by mutableStateOf<List<LineInfo>>(emptyList())
        internal set
    var fontLabels by mutableStateOf(listOf("标准","较大","特大"))
    var teenRules by mutableStateOf("")
    var teenEnabled by mutableStateOf(true)
    var reportReasons by mutableStateOf(listOf("垃圾广告","色情低俗","诈骗","辱骂骚扰","侵权","其他"))
    /**
     * Indexes the scale by the clamped level, so level 2 gives 1.15f and an out-of-range level
     * such as 9 is read as 3, giving 1.3f.
     */
    val fontScale: Float get() = listOf(0.85f, 1.0f, 1.15f, 1.3f)[fontSizeLevel.coerceIn(0, 3)]

    fun init(accountId: Long) {
        this.accountId = accountId
        // A stored value outside 0..3 is clamped, for example 7 becomes 3.
        fontSizeLevel = Store.getInt(accountId, "font_size", 1).coerceIn(0, 3)
        onlineVisible = Store.getBool(accountId, "online_visible", true)
        readReceipt = Store.getBool(accountId, "read_receipt", true)
        // The line is read under account id 0 rather than the current account, and setLine writes
        // it the same way, so every account shares one line choice.
        lineIndex = Store.getInt(0, "line", 0)
    }

    /** 登录/拉取"我的信息"后落到设置页：只挂开关，不覆盖本地缓存的字体等级。 */
    fun applyMe(a: Account, raw: JsonObject? = null) {
        accountId = a.id
        friendVerify = a.friendVerify
        youthMode = a.teenMode
        // 已读回执以返回的用户字段为准，并写入本地
        val boolVal = raw?.get("readReceipt") as? JsonPrimitive
        // Only a boolean readReceipt field overwrites the state and the local cache; if the field
        // is missing or not a boolean, the locally stored value stays.
        boolVal?.booleanOrNull?.let { readReceipt = it; Store.putBool(a.id, "read_receipt", it) }
    }

    fun setFontLevel(level: Int) {
        fontSizeLevel = level.coerceIn(0, 3)
        Store.putInt(accountId, "font_size", fontSizeLevel)
    }

    fun updateReadReceipt(v: Boolean) {
        // prev is kept so onError can undo the optimistic change; the value goes to Store only
        // inside ui, after the server call returns.
        val prev = readReceipt; readReceipt = v
        Api.run({ ui -> ApiService.setReadReceipt(v); ui { Store.putBool(accountId, "read_receipt", v) } },
            onError = { msg -> readReceipt = prev; lastError = msg })
    }
    fun updateOnlineVisible(v: Boolean) { onlineVisible = v; Store.putBool(accountId, "online_visible", v) } // 仅保存在本地
    fun updateFriendVerify(v: Boolean) {
        val prev = friendVerify; friendVerify = v
        // The empty ui block means nothing is persisted locally for this switch; only the server
        // keeps it.
        Api.run({ ui -> ApiService.friendVerify(v); ui { } },
            onError = { msg -> friendVerify = prev; lastError = msg })
    }
    fun updateYouthMode(v: Boolean) { youthMode = v }
    fun setLine(index: Int) { lineIndex = index; Store.putInt(0, "line", index) }
    var agreements by mutableStateOf<Map<String, String>>(emptyMap())
        internal set
    fun loadAgreement(key: String, done: (String) -> Unit) {
        Api.run(
            { ui ->
                val txt = ApiService.text(key)
                // Blank text is not cached, but done still receives it; on error done gets an
                // empty string.
                if (txt.isNotBlank()) ui { agreements = agreements + (key to txt) }
                ui { done(txt) }
            },
            onError = { done("") })
    }
    var lastError by mutableStateOf<String?>(null)
    fun loadSystem(scope: CoroutineScope) { scope.launch {
        runCatching { val c = ApiService.configs()
            (c?.get("fontLevels") as? JsonArray)?.let { fontLabels = it.map { e -> e.jsonPrimitive.content } }
            (c?.get("reportReasons") as? JsonArray)?.let { reportReasons = it.map { e -> e.jsonPrimitive.content } }
            (c?.get("teenModeEnabled") as? JsonPrimitive)?.booleanOrNull?.let { teenEnabled = it }
        }
        // If the call throws, the previous lines list is kept.
        runCatching { lines = ApiService.lines() }
        runCatching { teenRules = ApiService.text("teen_rules") }
    } }

    /** 支付密码锁定：锁定时长（分钟）与触发锁定的错误次数。 */
    const val PAY_LOCK_MINUTES = 30
    const val PAY_LOCK_AFTER = 5

    /** 支付密码规则：6位数字，且不能是全部相同或连续递增/递减的数字。 */
    fun payPwdRuleError(pwd: String): String? {
        val code = pwd
        if (code.length != 6 || !code.all { it.isDigit() }) return "支付密码必须是 6 位数字"
        // For example, "111111" has one distinct digit and is rejected here.
        if (code.toSet().size == 1) return "支付密码不能全部相同"
        val d = code.map { it - '0' }
        // zipWithNext gives five pairs for six digits, so "123456" is ascending and "654321"
        // descending, while "123465" passes both checks.
        val asc = d.zipWithNext().all { (x, y) -> y - x == 1 }
        val desc = d.zipWithNext().all { (x, y) -> x - y == 1 }
        if (asc || desc) return "支付密码不能是连续数字"
        return null
    }
}
