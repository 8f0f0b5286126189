/*
 * Exercises the Me tab and its settings screens as one account, often opening a screen directly
 * through a deep link passed to signIn. Changes are made through the UI and then checked either in
 * the server's in-memory user record (user()) or in the app's local stores (Store, SettingsStore,
 * Api). Photo pickers are answered by pickPng, which must run right after the app has started the
 * picker. Pages that scroll are tapped through tapOnPage, so rows below the fold can still be
 * reached.
 */
package com.ralvero.yeyu.ui

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.hasText
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.text.TextLayoutResult
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import chatstub.ChatServer
import com.ralvero.yeyu.AppTest
import com.ralvero.yeyu.Peer
import com.ralvero.yeyu.data.Api
import com.ralvero.yeyu.data.SettingsStore
import com.ralvero.yeyu.data.Store
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Issue 10: the Me tab and its settings screens, driven through MainActivity against the chat server's stand-in. */
class MeTest : AppTest() {
    /**
     * JUnit creates a new instance for each test method, so every test gets a fresh account, made
     * the first time it is used.
     */
    private val me by lazy { Peer("椰林") }
    /**
     * Reads the server's record of the account directly, so assertions see what the app actually
     * sent; the !! throws if the server has no such user.
     */
    private fun user() = ChatServer.st.users[me.id]!!

    /** Taps [text] on a page that scrolls, scrolling it into view first. */
    private fun tapOnPage(text: String) {
        waitFor(text)
        // onFirst picks one match when the text appears more than once, and performScrollTo brings
        // it into view before the click.
        compose.onAllNodesWithText(text).onFirst().performScrollTo().performClick()
    }

    /** Answers the photo picker that the app just started with a small PNG. */
    private fun pickPng() {
        val act: Activity = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).first()
        // An 8×8 RGB image is encoded to PNG in memory, so no file on disk is needed.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it) }
        // The nanoTime suffix gives every pick its own uri, so a second pick in the same test does
        // not reuse a registered stream.
        val uri = Uri.parse("content://picker/${System.nanoTime()}")
        shadowOf(act.contentResolver).registerInputStream(uri, ByteArrayInputStream(png.toByteArray()))
        // Answers the most recent startActivityForResult intent with RESULT_OK and the uri. That
        // intent is consumed here, so each pick needs a fresh launch of the picker.
        shadowOf(act).receiveResult(shadowOf(act).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test fun meTabShowsTheAccount() {
        signIn(me, "talktool://qa/route/me")
        waitFor(me.nickname); waitFor("椰屿号：${me.starNo}")
        tapOnPage("快捷短语"); waitFor("我的短语")
    }

    @Test fun editNicknameSignatureAndAvatar() {
        signIn(me, "talktool://qa/route/me/profile")
        // A nickname made only of a space must be refused with the empty-nickname toast.
        type(me.nickname, " "); tapOnPage("保存"); waitToast("昵称不能为空")
        tap("点击更换头像"); pickPng()
        waitToast("头像已更新")
        // The uploaded avatar is stored on the server as a path under /files/.
        assertTrue(user().avatar.startsWith("/files/"))
        type(" ", "海风"); type("个性签名", "看海去"); tapOnPage("保存")
        waitToast("资料已保存")
        assertEquals("海风" to "看海去", user().nickname to user().signature)
    }

    @Test fun setGenderAndBirthday() {
        signIn(me, "talktool://qa/route/me/gender")
        tap("女"); tap("生日"); tap("1999\u5e74"); tap("3\u6708"); tap("5\u65e5")
        // The three picker taps must produce the date shown as "1999-03-05 · " before anything is
        // saved.
        waitFor("1999-03-05 · ")
        tapOnPage("保存"); waitToast("已保存")
        // The gender tapped above is stored on the server as 2, and the birthday as the string
        // "1999-03-05".
        assertEquals(2 to "1999-03-05", user().gender to user().birthday)
    }

    @Test fun personalSignatureSheet() {
        signIn(me, "talktool://qa/route/me")
        tapOnPage("个性签名"); type("写点什么介绍自己", "岛上见"); tap("保存")
        waitToast("个性签名已保存")
        assertEquals("岛上见", user().signature)
    }

    @Test fun chatPreferencesAreSavedAndReadBack() {
        signIn(me, "talktool://qa/route/me")
        tapOnPage("聊天设置")
        // The first three switches are flipped. The wait covers both the server fields and the
        // local read-receipt flag, because saving happens asynchronously.
        repeat(3) { compose.onAllNodes(isToggleable())[it].performClick() }
        waitUntil { !user().readReceipt && !user().friendVerify && !Store.getBool(me.id, "read_receipt", true) }
        assertFalse(Store.getBool(me.id, "online_visible", true))
        // Taps 5 px below the top of the dialog node, at its horizontal centre, and the next wait
        // confirms the sheet has closed because no switches remain.
        compose.onNode(isDialog()).performTouchInput { click(Offset(centerX, 5f)) }
        waitUntil { compose.onAllNodes(isToggleable()).fetchSemanticsNodes().isEmpty() }
        tapOnPage("聊天设置")
        // Reopening the sheet must show all three switches off, read back from what was saved.
        repeat(3) { compose.onAllNodes(isToggleable())[it].assertIsOff() }
    }

    @Test fun complaintWithAPhoto() {
        signIn(me, "talktool://qa/route/me")
        tapOnPage("投诉与建议"); tap("投诉")
        // Submitting with no text must give the fill-in-content toast.
        tap("提交"); waitToast("请填写内容")
        type("请描述你的问题或建议", "有人骚扰"); tap("＋图片"); pickPng()
        // Waits until the upload indicator is gone, so submission happens after the photo has
        // uploaded.
        waitUntil { compose.onAllNodes(hasText("上传中")).fetchSemanticsNodes().isEmpty() }
        tap("提交"); waitToast("投诉已提交")
        // The server's last received entry is a pair of kind and JSON body; the type field's
        // quotes are trimmed before comparing.
        val (kind, body) = ChatServer.st.received.last()
        assertEquals("feedback" to "complaint", kind to body["type"].toString().trim('"'))
        assertTrue(body["images"].toString().contains("/files/"))
    }

    /** The font scale that the text [text] is laid out with. */
    private fun fontScaleOf(text: String): Float {
        val layouts = mutableListOf<TextLayoutResult>()
        // The GetTextLayoutResult action fills the list with the node's layout, and the layout's
        // input density carries the font scale.
        compose.onNodeWithText(text).performSemanticsAction(SemanticsActions.GetTextLayoutResult) { it(layouts) }
        return layouts.first().layoutInput.density.fontScale
    }

    @Test fun fontSizeChangesTheText() {
        signIn(me, "talktool://qa/route/me/font")
        val before = fontScaleOf("预览")
        tap("特大")
        // The scale changes asynchronously, so the test waits for any increase; the option tapped
        // is stored as level 3.
        waitUntil { fontScaleOf("预览") > before }
        assertEquals(3, SettingsStore.fontSizeLevel)
    }

    @Test fun youthModeOnAndOffWithItsPassword() {
        signIn(me, "talktool://qa/route/me/youth")
        type("设置青少年模式密码", "1234"); tap("开启青少年模式")
        waitToast("青少年模式已开启"); assertTrue(user().teenMode)
        // A wrong password must leave teen mode on and give the wrong-password toast.
        type("输入密码以关闭", "0000"); tap("关闭青少年模式"); waitToast("密码错误")
        type("••••", "1234"); tap("关闭青少年模式")
        waitToast("青少年模式已关闭"); assertFalse(user().teenMode)
    }

    @Test fun aboutChecksForAnUpdateAndShowsTheAgreements() {
        signIn(me, "talktool://qa/route/me/about")
        tap("检查更新"); waitToast("当前已是最新版本")
        tap("用户协议"); waitFor("用户协议（占位文本）")
    }

    @Test fun settingsLeadToFeedbackAndLogOut() {
        // The deep link carries its route and a qaFeedback flag as query parameters.
        signIn(me, "talktool://qa/go?route=me/settings&qaFeedback=1")
        tap("投诉与建议"); type("请描述你的问题或建议", "建议加个夜间模式"); tap("提交")
        waitToast("感谢反馈")
        // The first tap opens a confirmation naming what logging out keeps, and the second tap
        // confirms it. Afterwards the code-login screen must show and Api.loggedIn must be false.
        tap("退出登录"); waitFor("退出后不会删除任何数据"); tap("退出登录")
        waitFor("验证码登录")
        assertFalse(Api.loggedIn)
    }
}
