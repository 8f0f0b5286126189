/*
 * Holds the signed-in account as Compose-observable state and mirrors it to a per-user cache
 * string in Store.prefs. init takes the login flag from Api and, when signed in, rebuilds the
 * account from that cache. applyMe and patch replace the account and rewrite the cache, while
 * logout clears only the in-memory state. The cache is a "|"-joined list of URL-encoded fields, so
 * persist and cached must keep the same field order.
 */
package com.ralvero.yeyu.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** 当前登录的账号（登录/注册成功后写入）。 */
object AccountStore {
    const val NEW_ACCOUNT_COST = 30
    const val REGISTER_BONUS = 30

    /**
     * Both flags are mutableStateOf, so composables that read them recompose when init, applyMe,
     * patch or logout change them; the private setters keep all writes inside this object.
     */
    var loggedIn by mutableStateOf(false)
        private set
    /** 当前登录用户的资料，改头像/昵称/签名后由 patch 刷新 */
    var me by mutableStateOf<Account?>(null)
        private set
    /** 没登录时的空态，不能当真身份用 */
    private val EMPTY = Account(0, "", "", phone = "")
    /**
     * Falls back to EMPTY with id 0 when no one is signed in, so callers always get a non-null
     * Account but should check loggedIn or currentId before acting on it.
     */
    val current: Account get() = me ?: EMPTY
    /** 当前用户 id；未登录 0 */
    val currentId: Long get() = me?.id ?: 0L
    /** 返回登录手机号 */
    val ownerPhone: String get() = Api.loginPhone
    val nickname: String get() = me?.nickname ?: ""
    val emoji: String get() = me?.emoji ?: ""
    val starNo: String get() = me?.starNo ?: ""

    /** 本地维护的候选头像池。 */
    val avatarPool = listOf(
        "", "",
        "", "", "", "", "", "", "", "", "",
        "", "", "", "", "", "",
        "", "", "", "", ""
    )

    private val adjectives = listOf("", "", "", "", "", "", "", "", "", "")
    private val nouns = listOf("", "", "", "", "", "", "", "", "", "")

    /** 启动时调用：恢复登录态 + 读本地缓存资料 */
    fun init() {
        loggedIn = Api.loggedIn
        me = if (loggedIn) cached() else null
    }
    /** 登录成功 → 写入真实资料 + 缓存 */
    fun applyMe(a: Account) { me = a; loggedIn = true; persist(a) }

    private fun cached(): Account? {
        // A user id of 0 means no user, so there is no cache key to read.
        if (Api.userId == 0L) return null
        val s = Store.prefs.getString("me_cache_" + Api.userId, null) ?: return null
        // Each field is URL-encoded, so a "|" typed in a nickname or signature stays in its field; a field cached
        // before that, which may not decode, is read as it is.
        val p = s.split("|").map { runCatching { java.net.URLDecoder.decode(it, "UTF-8") }.getOrDefault(it) }
        // Fewer than nine fields cannot fill the required fields, so the entry is dropped and me
        // stays null; fields 9 to 15 are optional, e.g. a nine-field entry gets countryCode "+86",
        // friendVerify true and hasPassword false.
        if (p.size < 9) return null
        return Account(
            id = p[0].toLongOrNull() ?: return null,
            nickname = p[1], starNo = p[2], emoji = p[3], avatar = p[4], phone = p[5],
            beans = p[6].toIntOrNull() ?: 0, gender = p[7].toIntOrNull() ?: 0, signature = p[8],
            birthday = p.getOrNull(9).orEmpty(), hasPassword = p.getOrNull(10) == "true",
            teenMode = p.getOrNull(11) == "true", friendVerify = p.getOrNull(12) != "false",
            realnameStatus = p.getOrNull(13)?.toIntOrNull() ?: 0, countryCode = p.getOrNull(14) ?: "+86",
            registerTime = p.getOrNull(15).orEmpty()
        )
    }
    private fun persist(a: Account) {
        // Writes under a.id while cached reads under Api.userId; the list order here must match
        // the indices in cached.
        Store.prefs.edit().putString("me_cache_" + a.id,
            listOf(a.id, a.nickname, a.starNo, a.emoji, a.avatar, a.phone, a.beans, a.gender, a.signature, a.birthday,
                a.hasPassword, a.teenMode, a.friendVerify, a.realnameStatus, a.countryCode, a.registerTime)
                .joinToString("|") { java.net.URLEncoder.encode(it.toString(), "UTF-8") }).apply()
    }
    /** 局部更新（改头像/昵称/签名后），并刷新缓存 */
    fun patch(block: Account.() -> Account) {
        // Does nothing when signed out; block gets the current account and returns its
        // replacement, which is then cached.
        val c = me ?: return
        me = c.block(); persist(me!!)
    }
    val hasPassword: Boolean get() = me?.hasPassword == true
    /** 退出：清本地登录态 */
    fun logout() { loggedIn = false; me = null }

    /** 给刚注册的账号撒一个随机昵称（形容词 + 名词） */
    fun randomNickname(): String = "${adjectives.random()}${nouns.random()}"

}
