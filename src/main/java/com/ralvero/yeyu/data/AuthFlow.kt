/*
 * Wraps each ApiService auth call in Api.run and reports back through callbacks: a success hands
 * the value through the ui wrapper with a null error, and a failure passes an error string to the
 * second lambda with null or false results. queryCaptcha instead stores its outcome in
 * captchaReady and drops errors. After a successful login, pass the result to apply, which stores
 * the tokens, user id and login phone via Api.saveSession.
 */
package com.ralvero.yeyu.data

// 登录/注册/换账号等认证流程编排。
object AuthFlow {

    /** 国家/地区 → 区号 */
    val countries = listOf(
        "CN" to "+86", "HK" to "+852", "MO" to "+853", "TW" to "+886",
        "US" to "+1", "JP" to "+81", "KR" to "+82", "SG" to "+65",
        "MY" to "+60", "TH" to "+66", "GB" to "+44", "AU" to "+61",
    )

    /** 发送短信验证码,null=成功 */
    fun sendSms(phone: String, scene: String, done: (String?) -> Unit) {
        Api.run({ ui ->
            ApiService.sendSms(phone, scene)
            ui { done(null) }
        }) { done(it) }
    }

    /** phone 对应账号是否存在;出错时回调 false 和错误信息 */
    fun accountExists(phone: String, done: (Boolean, String?) -> Unit) { // null=无错
        Api.run({ ui ->
            val exists = ApiService.accountExists(phone)
            // A request that succeeds can still report false, so callers must check the error
            // string to tell a missing account from a failed request.
            ui { done(exists, null) }
        }) { done(false, it) }
    }

    /**
     * Stays false until queryCaptcha succeeds, and an absent or non-boolean "enabled" also gives
     * false.
     */
    var captchaReady = false  // 是否启用验证码(captchaInit 的 enabled)
        private set

    fun queryCaptcha() {
        // The error handler is empty, so a failed query keeps the previous captchaReady value.
        Api.run({ _ ->
            val c = ApiService.captchaInit()
            captchaReady = c.bool("enabled") ?: false
        }) { }
    }

    fun loginBySms(phone: String, code: String, done: (ApiService.LoginResult?, String?) -> Unit) {
        Api.run({ ui ->
            val r = ApiService.loginBySms(phone, code)
            ui { done(r, null) }
        }) { done(null, it) }
    }

    fun passwordLogin(phone: String, password: String, done: (ApiService.LoginResult?, String?) -> Unit) {
        Api.run({ ui ->
            val r = ApiService.passwordLogin(phone, password)
            ui { done(r, null) }
        }) { done(null, it) }
    }

    /** 设置密码;code=短信验证码,null=成功 */
    fun setPassword(pwd: String, code: String, done: (String?) -> Unit) {
        Api.run({ ui ->
            ApiService.setPassword(pwd, code)
            ui { done(null) }
        }) { done(it) }
    }

    /** 忘记密码时按手机号重置 */
    fun resetPassword(phone: String, code: String, pwd: String, done: (String?) -> Unit) {
        Api.run({ ui ->
            ApiService.resetPassword(phone, code, pwd)
            ui { done(null) }
        }) { done(it) }
    }

    /** 登录成功后保存会话 */
    fun apply(r: ApiService.LoginResult, loginPhone: String) {
        // LoginResult carries no phone, so the phone used to log in is passed in and saved with
        // the tokens.
        Api.saveSession(r.accessToken, r.refreshToken, r.userId, loginPhone)
    }

    /** 切换到指定 userId 的账号 */
    fun switchAccount(userId: Long, done: (ApiService.LoginResult?, String?) -> Unit) {
        // The result has the same type as a login result, so it can be passed to apply to store
        // the switched session.
        Api.run({ ui ->
            val r = ApiService.switchAccount(userId)
            ui { done(r, null) }
        }) { done(null, it) }
    }
}
