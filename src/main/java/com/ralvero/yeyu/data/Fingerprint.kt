/*
 * Keeps a fingerprint login on/off flag and phone number in private SharedPreferences, and the
 * password through Api.putSecure, so a later biometric check can hand back saved credentials.
 * enable runs prompt first and writes the password, flag and phone only inside the success
 * callback. disable clears the flag and sends null for the password key. saved returns a pair only
 * while enabled sees both the flag and a stored password. prompt wraps BiometricPrompt with weak
 * biometrics on the main executor and reports every outcome through one callback.
 */
package com.ralvero.yeyu.data

import android.content.Context
import android.content.SharedPreferences
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import java.util.concurrent.Executor

/**
 * 指纹登录：生物识别验证通过后，读取安全存储中的账号密码，用于再次自动登录。
 *
 * 本地开关 + 手机号用 SharedPreferences（非敏感）；密码用 Api.putSecure 存放。
 */
object Fingerprint {
    /**
     * Private-mode preferences file holding the flag and phone; the password key is used only with
     * Api's secure storage.
     */
    private const val PREFS = "fp_prefs"
    private const val KEY_ON = "fp.enabled"
    private const val KEY_PHONE = "fp.phone"
    private const val KEY_PWD = "fp.password"

    /** 记录手机号 */
    fun savePhone(ctx: Context, phone: String) {
        prefs(ctx).edit().putString(KEY_PHONE, phone).apply()
    }

    private fun prefs(ctx: Context) = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** 设备是否支持指纹 */
    fun available(activity: FragmentActivity): Boolean =
        BiometricManager.from(activity).canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_WEAK) == BiometricManager.BIOMETRIC_SUCCESS

    /** 当前是否已开启 */
    fun enabled(ctx: Context): Boolean = prefs(ctx).getBoolean(KEY_ON, false) && Api.getSecure(KEY_PWD) != null

    /** 上次绑定的手机号 */
    fun lastPhone(ctx: Context): String? = prefs(ctx).getString(KEY_PHONE, null)

    /** 开启：先验证一次指纹，通过后才把密码写入安全存储 */
    fun enable(activity: FragmentActivity, phone: String, password: String, done: (err: String?) -> Unit) {
        // Checking first gives an unenrolled or unsupported device a direct message instead of a
        // prompt error.
        if (!available(activity)) {
            done("当前设备不支持指纹/面容验证，请先在系统设置中录入"); return
        }
        prompt(activity, "开启指纹登录", "验证指纹后即可用指纹快速登录") { ok, err ->
            if (!ok) { done(err); return@prompt }
            // Only reached on success, so a cancel or error leaves the stored password and flag as
            // they were.
            Api.putSecure(KEY_PWD, password)
            // Overwrites any phone written earlier by savePhone.
            prefs(activity).edit().putBoolean(KEY_ON, true).putString(KEY_PHONE, phone).apply()
            done(null)
        }
    }

    /** 关闭：删除存储的密码 */
    fun disable(ctx: Context) {
        // With the flag set false on the next line, enabled returns false whatever the secure
        // store still holds.
        Api.putSecure(KEY_PWD, null)
        prefs(ctx).edit().putBoolean(KEY_ON, false).apply()
    }

    /** 读已保存的账号密码 */
    fun saved(activity: FragmentActivity): Pair<String, String>? {
        // Both the flag and a stored password are required, so a flag left true without a password
        // still yields null.
        if (!enabled(activity)) return null
        val phone = prefs(activity).getString(KEY_PHONE, null) ?: return null
        val pwd = Api.getSecure(KEY_PWD) ?: return null
        return phone to pwd
    }

    /** 唤起系统指纹；onResult(true) 表示验证通过 */
    fun prompt(activity: FragmentActivity, title: String, subtitle: String, onResult: (ok: Boolean, err: String?) -> Unit) {
        // Callbacks run on the main thread, so done and onResult can touch UI directly.
        val executor = ContextCompat.getMainExecutor(activity)
        val prompt = BiometricPrompt(activity, executor, object : BiometricPrompt.AuthenticationCallback() {
            override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                onResult(true, null)
            }
            override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                // Three cancel-type codes collapse into one message; any other error passes the
                // system's own text through.
                val cancel = errorCode == BiometricPrompt.ERROR_USER_CANCELED ||
                    errorCode == BiometricPrompt.ERROR_CANCELED ||
                    errorCode == BiometricPrompt.ERROR_NEGATIVE_BUTTON
                onResult(false, if (cancel) "已取消指纹验证" else errString.toString())
            }
        })
        // A negative button text is required here because device credentials are not among the
        // allowed authenticators.
        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle(title)
            .setSubtitle(subtitle)
            .setNegativeButtonText("取消")
            .setAllowedAuthenticators(BiometricManager.Authenticators.BIOMETRIC_WEAK)
            .build()
        // If authenticate throws, the failure is reported through onResult instead of crashing the
        // caller.
        try {
            prompt.authenticate(info)
        } catch (e: Throwable) {
            onResult(false, "指纹验证不可用：${e.message}")
        }
    }
}
