/*
 * Covers contacts, friend requests, profiles, the blacklist and QR links through the app against
 * ChatServer, with Peer accounts acting as the other people. befriend makes friendship immediate
 * by turning off the target's verification first. openLink delivers a link to the running activity
 * through onNewIntent. backStaysOn checks that Back from a page reached by a star number returns
 * and stays put. The two QR tests use real bitmaps: one encodes a link with ZXing and feeds the
 * PNG through the album picker, the other draws the shown dialog and decodes it again.
 */
package com.ralvero.yeyu.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.google.zxing.qrcode.QRCodeWriter
import com.ralvero.yeyu.AppTest
import com.ralvero.yeyu.Peer
import com.ralvero.yeyu.Peer.Companion.text
import com.ralvero.yeyu.ui.components.QrContent
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog

/** Contacts and friends (jobs D1–D8, A4) from MainActivity against the chat server's stand-in. */
@GraphicsMode(GraphicsMode.Mode.NATIVE) // the QR pictures are drawn and decoded for real
@Config(qualifiers = "w400dp-h1000dp")
class ContactsTest : AppTest() {
    /** [a] and [b] become friends: [b] needs no verification, so [a]'s request befriends them at once. */
    private fun befriend(a: Peer, b: Peer) {
        // Verification must be off before the request, otherwise the request would wait for
        // approval instead of befriending at once.
        b.call("POST", "/user/friend-verify", """{"enabled":false}""")
        a.call("POST", "/friends/requests", """{"toId":${b.id}}""")
    }

    /**
     * Returns the first RESUMED activity, and throws if none is resumed.
     */
    private fun resumed() = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).first()

    /** Opens [link] from outside while the app runs. */
    private fun openLink(link: String) =
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(resumed(), Intent(Intent.ACTION_VIEW, Uri.parse(link)))

    /**
     * index selects among all text fields in semantics tree order.
     */
    private fun type(index: Int, text: String) = compose.onAllNodes(hasSetTextAction())[index].performTextInput(text)

    /**
     * Reads the detail from a's side, so it shows whether a counts b as a friend.
     */
    private fun isFriend(a: Peer, b: Peer) = a.call("GET", "/user/${b.id}/detail").text("isFriend") == "true"

    /** Back leaves the page a number led to for [where] and stays there: the lookup on the way is not run again. */
    private fun backStaysOn(where: String) {
        // Settling for a second and checking again proves the page is still shown, not just shown
        // briefly.
        back(); waitFor(where); settle(1_000)
        assertTrue(compose.onAllNodesWithText(where).fetchSemanticsNodes().isNotEmpty())
    }

    /** Amy and her friend Bob; the app signed in as Amy shows Bob's profile, opened from the contacts tab. */
    private fun openFriendsProfile(): Pair<Peer, Peer> {
        val me = Peer("Amy"); val bob = Peer("Bob")
        befriend(me, bob)
        signIn(me)
        // The 椰屿号： label shows that Bob's profile has opened.
        tap("联系人"); tap("Bob"); waitFor("椰屿号：")
        return me to bob
    }

    @Test fun contactsTabGroupsFriendsByLetterBelowItsEntries() {
        val me = Peer("Amy"); val bob = Peer("Bob"); val cat = Peer("Cat")
        befriend(me, bob); befriend(me, cat)
        signIn(me)
        tap("联系人")
        waitFor("Cat")
        // The letter headers (and the index beside the list) show "B" and "C" on their own.
        listOf("新的朋友", "群聊", "黑名单", "Bob", "B", "C").forEach { assertTrue(compose.onAllNodesWithText(it).fetchSemanticsNodes().isNotEmpty()) }
    }

    @Test fun searchByStarNoSendsARequestAndAnEmptySearchIsRefused() {
        val me = Peer("Amy"); val bob = Peer("Bob")
        signIn(me)
        tap("联系人"); tap("添加朋友")
        // Searching with an empty field is refused with a toast before any number is typed.
        tap("搜索")
        waitToast("请输入椰屿号或昵称")
        type(0, bob.starNo)
        tap("搜索"); tap("添加"); tap("发送")
        waitToast("已发送好友申请")
        // Bob receives a friend.request event whose message includes the sender's nickname.
        assertTrue(bob.next("friend.request").text("message").contains("Amy"))
    }

    @Test fun requestsArriveLiveAndAreAcceptedOrRejected() {
        val me = Peer("Amy"); val bob = Peer("Bob"); val cat = Peer("Cat")
        signIn(me)
        tap("联系人"); tap("新的朋友")
        waitFor("暂无好友申请")
        settle(1000) // the page's own load answers first, as it does for a person
        bob.call("POST", "/friends/requests", """{"toId":${me.id},"message":"hi from bob"}""")
        waitFor("hi from bob")
        tap("接受")
        waitToast("已添加为好友")
        // Checked from Bob's side: accepting makes Amy his friend too.
        assertTrue(isFriend(bob, me))
        cat.call("POST", "/friends/requests", """{"toId":${me.id},"message":"hi from cat"}""")
        waitFor("hi from cat")
        tap("拒绝")
        waitToast("已拒绝")
        assertTrue(!isFriend(cat, me))
        compose.onNodeWithContentDescription("返回").performClick()
        waitFor("Bob")
    }

    @Test fun profileSetsARemarkAndOpensTheChat() {
        val (me, bob) = openFriendsProfile()
        tap("设置备注")
        type(0, "Bobby")
        tap("完成")
        waitToast("备注已修改")
        // With a remark set, the nickname still shows on its own line.
        waitFor("昵称：Bob")
        // The remark is stored on the server for Amy's view of Bob.
        assertEquals("Bobby", me.call("GET", "/user/${bob.id}/detail").text("remark"))
        tap("发消息")
        waitFor("发消息…")
    }

    @Test fun blockThenUnblockFromTheBlacklist() {
        val (me, bob) = openFriendsProfile()
        tap("加入黑名单"); tap("加入")
        waitToast("已加入黑名单")
        waitFor("移出黑名单")
        compose.onNodeWithContentDescription("返回").performClick()
        // The contacts page shows the blacklist count as "1 人".
        waitFor("1 人")
        tap("黑名单"); waitFor("Bob"); tap("移出")
        waitToast("已移出黑名单")
        waitFor("黑名单为空")
        // The server no longer marks Bob as blocked.
        assertEquals("false", me.call("GET", "/user/${bob.id}/detail").text("blocked"))
    }

    @Test fun deleteAFriend() {
        val (me, bob) = openFriendsProfile()
        tap("删除好友"); tap("删除")
        waitToast("已删除好友")
        waitFor("新的朋友")
        // Both directions are checked: deleting removes the friendship for each side.
        assertTrue(!isFriend(me, bob) && !isFriend(bob, me))
    }

    @Test fun aScannedStarNoOpensTheUser() {
        val me = Peer("Amy"); val bob = Peer("Bob")
        signIn(me)
        // QrContent.user builds the same link text a scanned code holds.
        openLink(QrContent.user(bob.starNo))
        waitFor("椰屿号：${bob.starNo}")
        waitFor("添加到通讯录")
        backStaysOn("椰数圈子 · 新鲜事早知道")
    }

    @Test fun aStarNoThatNoOneHasFallsBackToTheSearch() {
        signIn(Peer("Amy"))
        openLink(QrContent.user("88888888"))
        // A star number no account holds falls back to the search page with a toast.
        waitToast("未找到椰屿号 88888888")
        waitFor("没有找到相关用户")
        backStaysOn("椰数圈子 · 新鲜事早知道")
    }

    @Test
    fun aQrPictureFromTheAlbumLandsOnTheUser() {
        val me = Peer("Amy"); val bob = Peer("Bob")
        // Encodes the link as a 300×300 matrix and copies it pixel by pixel, with set bits as
        // black.
        val m = QRCodeWriter().encode(QrContent.user(bob.starNo), BarcodeFormat.QR_CODE, 300, 300)
        val bmp = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888)
        for (x in 0 until 300) for (y in 0 until 300) bmp.setPixel(x, y, if (m[x, y]) Color.BLACK else Color.WHITE)
        val file = File(ApplicationProvider.getApplicationContext<Context>().cacheDir, "qr.png")
        file.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        signIn(me)
        tap("联系人"); tap("扫一扫"); tap("相册")
        val activity = resumed()
        val picker = shadowOf(activity).nextStartedActivityForResult
        // Answers the album picker with a file URI for the PNG in the cache directory.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        waitFor("椰屿号：${bob.starNo}")
        backStaysOn("新的朋友")
    }

    @Test
    fun myQrCodeReadsBackAsMyStarNo() {
        val me = Peer("Amy")
        signIn(me)
        tap("我的"); tap("我的二维码")
        waitUntil { compose.onAllNodes(androidx.compose.ui.test.hasContentDescription("二维码")).fetchSemanticsNodes().isNotEmpty() }
        // Takes the latest dialog's window, so the code is read from what is actually drawn.
        val view = ShadowDialog.getLatestDialog().window!!.decorView
        // Draws the whole decor view into an ARGB bitmap and copies its pixels into the int array
        // that RGBLuminanceSource expects.
        val shot = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        val px = IntArray(shot.width * shot.height).also { shot.getPixels(it, 0, shot.width, 0, 0, shot.width, shot.height) }
        // TRY_HARDER helps because the picture holds the whole dialog, not just the code.
        val read = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(shot.width, shot.height, px))),
            mapOf(DecodeHintType.TRY_HARDER to true))
        assertEquals(QrContent.user(me.starNo), read.text)
    }
}
