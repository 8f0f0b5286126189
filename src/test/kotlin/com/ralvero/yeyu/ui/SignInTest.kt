/*
 * Exercises every way into the app from the login page through MainActivity: SMS registration with
 * the first profile, SMS login, password login, password reset, and a QA link that fills in the
 * phone and code. Codes are read back with ChatServer.lastSmsCode after the server has issued
 * them. Each test first resets the app to a signed-out login page, because earlier tests in the
 * same JVM may have left a session behind. Fields are filled in by their visible text, except the
 * phone field, which is a classic EditText and is set directly.
 */
package com.ralvero.yeyu.ui

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import chatstub.ChatServer
import com.ralvero.yeyu.AppTest
import com.ralvero.yeyu.Peer
import com.ralvero.yeyu.data.AccountStore
import com.ralvero.yeyu.data.AppState
import org.junit.Assert.assertEquals
import org.junit.Test

/** Issue 13: the sign-in screens, driven through MainActivity against the chat server's stand-in. */
class SignInTest : AppTest() {
    /** The login page, whatever an earlier test in this JVM left: privacy agreed, signed out. */
    private fun openLogin(link: String? = null) {
        // Both steps are needed: logoutLocal drops the session, and backToAuth moves the phase off
        // MAIN so launch shows the auth screens.
        if (AppState.phase == AppState.Phase.MAIN) { AppState.logoutLocal(); AppState.backToAuth() }
        launch(link)
        AppState.agreePrivacy()
        // With a link the first page depends on the link, so the caller waits for its own marker.
        if (link == null) waitFor("验证码登录")
    }

    /** Types into the phone field (an EditText with PhoneDigitsWatcher). */
    private fun typePhone(phone: String) {
        // A depth-first search that returns the first EditText found, so this assumes the phone
        // field is the only one, or the first, on screen.
        fun find(v: View): EditText? = v as? EditText
            ?: (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        // The field is searched for in the activity that is currently resumed.
        val act: Activity = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).first()
        // setText runs the field's text watchers, just as typing would.
        find(act.window.decorView)!!.setText(phone)
        settle(200)
    }

    /** The main tabs show, then the profile (and with it the current id) loads as [peer]'s. */
    private fun signedInAs(peer: Peer) {
        waitFor("我的")
        // Seeing the tab is not enough: the id changes only once the profile has loaded for this
        // peer.
        waitUntil { AccountStore.currentId == peer.id }
    }

    /** The profile page's button sits below the fold. */
    private fun enter() {
        compose.onNodeWithText("进入椰屿").performScrollTo().performClick()
    }

    private fun sendCode(phone: String) {
        typePhone(phone); tap("获取验证码")
        // Every caller passes a well-formed phone, so the server must accept it and the success
        // toast must appear.
        waitToast("验证码已发送")
    }

    @Test fun registerBySmsCodeAndFillTheFirstProfile() {
        val phone = Peer.nextPhone()
        openLogin()
        // An empty phone and a four-digit one are rejected on the device with different toasts,
        // before any request is made.
        typePhone(""); tap("获取验证码"); waitToast("请输入手机号")
        typePhone("1380"); tap("获取验证码"); waitToast("请输入正确的手机号")
        sendCode(phone)
        waitFor("注册并登录")
        type("请输入 6 位验证码", "000000"); tap("注册并登录"); waitToast("验证码错误")
        // The field still holds the rejected 000000, so it is now found by that text rather than
        // by its hint.
        type("000000", ChatServer.lastSmsCode(phone)!!); tap("注册并登录")
        // A phone with no account is registered, so the first-profile page follows rather than the
        // tabs.
        waitFor("完善资料")
        enter(); waitToast("请输入昵称")
        type("请输入昵称", "椰子"); tap("女"); enter()
        waitFor("我的")
        val u = ChatServer.st.userByPhone(phone)!!
        // Choosing 女 is stored as gender 2, alongside the typed nickname.
        assertEquals("椰子" to 2, u.nickname to u.gender)
    }

    @Test fun logInWithAnSmsCode() {
        val peer = Peer("老朋友")
        openLogin()
        sendCode(peer.phone)
        type("请输入 6 位验证码", ChatServer.lastSmsCode(peer.phone)!!); tap("登录")
        signedInAs(peer)
    }

    @Test fun logInWithPhoneAndPassword() {
        val peer = Peer("密码用户")
        openLogin()
        tap("密码登录"); typePhone(peer.phone)
        tap("登录"); waitToast("请输入密码")
        type("请输入密码", "wrong-pass"); tap("登录"); waitToast("手机号或密码错误")
        // The password field shows the 10 characters of "wrong-pass" as 10 dots, so it is found by
        // that mask.
        type("••••••••••", peer.password); tap("登录")
        signedInAs(peer)
    }

    @Test fun resetAForgottenPasswordAndLogInWithTheNewOne() {
        val peer = Peer("健忘")
        openLogin()
        tap("密码登录"); tap("忘记密码？"); waitFor("找回密码")
        sendCode(peer.phone)
        type("短信验证码", ChatServer.lastSmsCode(peer.phone)!!); type("设置新密码", "newpass99"); tap("重置密码")
        waitToast("密码已重置")
        // After the reset the app returns to the login page, where the new password must work.
        tap("密码登录"); typePhone(peer.phone); type("请输入密码", "newpass99"); tap("登录")
        signedInAs(peer)
    }

    @Test fun qaLoginLinkPrefillsPhoneAndCode() {
        val peer = Peer("测试号")
        // The peer requests a login code straight from the server, so the link can carry a real
        // one.
        peer.call("POST", "/auth/sms/send", """{"phone":"${peer.phone}","scene":"login"}""")
        openLogin("talktool://qa/login?phone=${peer.phone}&code=${ChatServer.lastSmsCode(peer.phone)}")
        // Only the start of the "sent to" line is matched: the prefix and the phone's first 3
        // digits.
        waitFor("验证码已发送至 +86 ${peer.phone.take(3)}")
        tap("登录")
        signedInAs(peer)
    }
}
