// Stand-in for the app's chat server, and no more: sign-in, tokens, the own account, devices and bound accounts.
package chatstub

private const val SMS_TTL_MS = 5 * 60_000L

private fun checkPassword(p: String?): String =
    p?.takeIf { it.length in 6..32 } ?: fail(40000, "密码需为 6-32 位")

/** Signs [u] in on the device of the call: records the device and returns the login result. */
private fun Call.login(u: User, isNew: Boolean, deviceName: String? = str("deviceName"), appVersion: String? = str("appVersion")): Any {
    val dev = str("deviceId")?.ifBlank { null } ?: deviceId
    val d = st.device(u.id, dev) ?: Device(st.id(), dev, "", "", now()).also { u.devices += it }
    d.name = deviceName ?: d.name; d.appVersion = appVersion ?: d.appVersion; d.lastActive = now(); d.kicked = false
    val (access, refresh) = st.issue(u, dev)
    return jsonOf(
        "accessToken" to access, "refreshToken" to refresh, "isNewUser" to isNew, "needSetPassword" to (u.password == null),
        "user" to jsonOf("id" to u.id, "nickname" to u.nickname, "phone" to u.phone), "phone" to u.phone,
    )
}

internal fun Router.authRoutes() {
    post("/auth/sms/send", auth = false) {
        val phone = need("phone")
        val code = digits(6)
        st.sms[phone] = Sms(code, System.currentTimeMillis() + SMS_TTL_MS)
        println("chatstub: SMS to $phone (${str("scene") ?: "login"}): $code")
    }
    get("/auth/account/exists", auth = false) { jsonOf("exists" to (st.userByPhone(query("phone").orEmpty().trim()) != null)) }
    post("/auth/captcha/init", auth = false) { jsonOf("enabled" to false) }
    post("/auth/register/login", auth = false) {
        val phone = need("phone")
        st.useCode(phone, str("code"))
        val old = st.userByPhone(phone) ?: st.deactivatedByPhone(phone)?.also { it.deactivated = false }
        login(old ?: st.newUser(phone), old == null)
    }
    post("/auth/password/login", auth = false) {
        val phone = need("phone")
        val u = st.userByPhone(phone) ?: st.deactivatedByPhone(phone) ?: fail(40400, "账号不存在")
        if (u.password == null || u.password != str("password")) fail(40002, "手机号或密码错误")
        u.deactivated = false
        login(u, false)
    }
    post("/auth/password/set") {
        st.useCode(me.phone, str("code"))
        me.password = checkPassword(str("password"))
    }
    post("/auth/password/reset", auth = false) {
        val phone = need("phone")
        val u = long("userId")?.let { id -> st.users[id]?.takeIf { it.phone == phone && !it.deactivated } } ?: st.userByPhone(phone)
            ?: fail(40400, "账号不存在")
        val pwd = checkPassword(str("password"))
        st.useCode(phone, str("code"))
        u.password = pwd
        st.revoke(u.id)
    }
    post("/auth/token/refresh", auth = false) {
        val t = st.tokens[str("refreshToken")]?.takeIf { it.refresh && it.expires > System.currentTimeMillis() }
            ?: fail(40100, "登录已过期，请重新登录")
        val u = st.user(t.userId)
        st.tokens.remove(t.value)
        val (access, refresh) = st.issue(u, t.deviceId)
        jsonOf("accessToken" to access, "refreshToken" to refresh)
    }
    post("/auth/logout") { st.revoke(me.id, deviceId) }

    get("/user/me") { me.account() }
    put("/user/profile") {
        val u = me
        str("nickname")?.trim()?.let { u.nickname = it.ifEmpty { fail(40000, "昵称不能为空") }.take(20) }
        str("avatar")?.let { u.avatar = it }
        int("gender")?.let { u.gender = it.takeIf { g -> g in 0..2 } ?: fail(40000, "性别无效") }
        str("birthday")?.let { u.birthday = it }
        str("signature")?.let { u.signature = it.take(60) }
        str("patText")?.let { u.patText = it.take(20) }
        str("emoji")?.let { u.emoji = it }
        bool("readReceipt")?.let { u.readReceipt = it }
        u.account()
    }
    post("/user/avatar") { upload().also { me.avatar = it }.let { jsonOf("url" to it) } }
    get("/user/qrcode") { jsonOf("starNo" to me.starNo, "nickname" to me.nickname, "avatar" to me.avatar) }
    get("/user/realname") {
        val u = me
        jsonOf("status" to if (u.realName.isEmpty()) 0 else 1,
            "realName" to u.realName.take(1).padEnd(u.realName.length, '*'),
            "idCard" to if (u.idCard.isEmpty()) "" else u.idCard.take(3) + "*".repeat(11) + u.idCard.takeLast(4))
    }
    post("/user/realname") {
        if (me.realName.isNotEmpty()) fail(40900, "已完成实名认证")
        val name = need("realName")
        val card = need("idCard").uppercase()
        if (!Regex("\\d{17}[\\dX]").matches(card)) fail(40000, "身份证号格式不正确")
        me.realName = name; me.idCard = card
    }
    post("/user/teen-mode") {
        val u = me
        val pwd = str("password")
        if (bool("enabled") == true) {
            u.teenPassword = pwd?.takeIf { Regex("\\d{4}").matches(it) } ?: fail(40000, "请设置 4 位数字密码")
            u.teenMode = true
        } else if (u.teenMode) {
            if (pwd != u.teenPassword) fail(40002, "密码错误")
            u.teenMode = false
        }
        jsonOf("teenMode" to u.teenMode)
    }
    post("/user/friend-verify") { me.friendVerify = bool("enabled") ?: fail(40000, "缺少参数 enabled") }
    post("/user/password/change") {
        val u = me
        val newPwd = checkPassword(str("newPassword"))
        val byOld = u.password != null && u.password == str("oldPassword")
        if (!byOld) {
            if (str("code").isNullOrBlank()) fail(40002, "原密码错误")
            st.useCode(u.phone, str("code"))
        }
        u.password = newPwd
    }
    post("/user/phone/change") {
        val phone = need("newPhone")
        if (st.userByPhone(phone) != null) fail(40900, "该手机号已注册")
        st.useCode(phone, str("code"))
        me.phone = phone
        jsonOf("phone" to phone)
    }
    post("/user/deactivate") {
        val u = me
        u.deactivated = true
        u.deactivatedAt = System.currentTimeMillis()
        st.revoke(u.id)
        st.received += "deactivate" to jsonOf("userId" to u.id, "reason" to str("reason"))
    }
    get("/user/devices") {
        me.devices.map {
            jsonOf("id" to it.id, "deviceId" to it.deviceId, "deviceName" to it.name, "appVersion" to it.appVersion,
                "lastActive" to it.lastActive, "kicked" to if (it.kicked) 1 else 0)
        }
    }
    delete("/user/devices/{id}") {
        val d = me.devices.firstOrNull { it.id == id() } ?: fail(40400, "设备不存在")
        if (d.deviceId == deviceId) fail(40000, "不能移除当前设备")
        d.kicked = true
        st.revoke(me.id, d.deviceId)
        jsonOf("kicked" to true)
    }
    fun User.phrasesJson() = phrases.map { (id, c) -> jsonOf("id" to id, "content" to c) }
    get("/user/quick-phrases") { me.phrasesJson() }
    post("/user/quick-phrases") {
        val c = need("content")
        if (c.length > 50) fail(40000, "常用语不能超过 50 字")
        if (me.phrases.size >= 20) fail(40000, "最多添加 20 条常用语")
        me.phrases += st.id() to c
        me.phrasesJson()
    }
    delete("/user/quick-phrases/{id}") { me.phrases.removeIf { it.first == id() }; me.phrasesJson() }

    get("/user/{starNo}") {
        st.users.values.firstOrNull { it.starNo == params["starNo"] && !it.deactivated }?.json(me) ?: fail(40400, "用户不存在")
    }
    get("/user/{id}/detail") {
        val u = st.user(id())
        val c = st.convs.values.firstOrNull { it.type == 1 && it.members.keys == setOf(me.id, u.id) }
        jsonOf("user" to u.json(me), "isFriend" to st.isFriend(me, u.id), "blocked" to (u.id in me.blocked),
            "remark" to me.friends[u.id].orEmpty(), "conversationId" to (c?.id ?: 0))
    }
    post("/user/{id}/pat") {
        val u = st.user(id())
        st.push(u.id, "user.pat", jsonOf("fromName" to (u.friends[me.id]?.ifBlank { null } ?: me.nickname),
            "toName" to "你" + u.patText, "text" to "拍了拍"))
    }

    fun Call.bound() = st.users.values.filter { it.phone == me.phone && !it.deactivated && it !== st.official }
    get("/accounts/bound") {
        jsonOf("phone" to me.phone, "maxAccounts" to (st.data.int("maxAccounts") ?: 10), "accounts" to bound().map {
            jsonOf("id" to it.id, "starNo" to it.starNo, "nickname" to it.nickname, "emoji" to it.emoji, "avatar" to it.avatar,
                "current" to (it.id == me.id), "beans" to it.beans, "isMain" to (it === bound().first()))
        })
    }
    post("/accounts/switch") {
        val u = bound().firstOrNull { it.id == long("userId") } ?: fail(40400, "账号不存在")
        login(u, false, appVersion = null)
    }
    post("/accounts/remove") {
        val u = bound().firstOrNull { it.id == long("userId") } ?: fail(40400, "账号不存在")
        if (u.id == me.id) fail(40000, "不能移除当前账号")
        u.deactivated = true
        st.revoke(u.id)
    }
}
