/*
 * Drives chat flows through MainActivity under Robolectric with native graphics, using two Peer
 * accounts and ChatServer. pair creates both accounts and their single conversation, and can have
 * the other side send lines first; openChat then signs the app in as me and opens that chat.
 * Results are checked three ways: in the UI through compose matchers, on the other side through
 * other.next on pushed events, and on the server through conv() and ChatServer.st. Pickers and the
 * camera are answered through Robolectric shadows on the resumed activity. me, other and cid are
 * only set by pair, so every test calls it before anything else.
 */
package com.ralvero.yeyu.ui

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.doubleClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToIndex
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ApplicationProvider
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import chatstub.ChatServer
import chatstub.Media
import chatstub.State
import com.ralvero.yeyu.AppTest
import com.ralvero.yeyu.Peer
import java.awt.image.BufferedImage
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import javax.imageio.ImageIO
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/** Chat jobs (issue 6, jobs.md C1–C4, C6, C8–C11, C13–C19) through MainActivity against the chat server's stand-in. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ChatTest : AppTest() {
    private lateinit var me: Peer
    private lateinit var other: Peer
    private var cid = 0L

    /** Two accounts and their single chat; [other] has sent [lines] before the app starts. */
    private fun pair(vararg lines: String) {
        me = Peer("阿明"); other = Peer("小红")
        // The conversation is created through me's API. Its id is what say and conv use.
        cid = me.call("POST", "/conversations/single", """{"userId":${other.id}}""")["conversationId"]!!.jsonPrimitive.long
        lines.forEach { other.say(it) }
    }

    /**
     * Posts as this Peer with a fresh client id from nanoTime. text is spliced raw into JSON, so
     * it must not contain quotes. extra must begin with a comma, for example
     * ,"mediaUrl":"/files/0/pic.png".
     */
    private fun Peer.say(text: String, type: Int = 1, extra: String = "") = call("POST", "/messages",
        """{"conversationId":$cid,"clientMsgId":"p${System.nanoTime()}","type":$type,"content":"$text"$extra}""")

    /** Signs the app in as [me] and opens the chat with [other] from the chat list. */
    private fun openChat() {
        signIn(me)
        tap(other.nickname)
        // The composer hint shows that the chat page is open.
        waitFor("发消息…")
    }

    /**
     * onNode needs exactly one match, so the page must hold a single text field. Clicking first
     * focuses it before typing.
     */
    private fun type(text: String) = compose.onNode(hasSetTextAction()).run { performClick(); performTextInput(text) }
    private fun send(text: String) { type(text); tap("发送") }
    private fun longPress(text: String) {
        waitFor(text)
        compose.onAllNodesWithText(text).onFirst().performTouchInput { longClick() }
        // Waiting for idle lets the long-press menu appear before the next tap.
        compose.waitForIdle()
    }
    /**
     * Reads other's next message.new event and returns its message object.
     */
    private fun Peer.nextMessage() = next("message.new")["message"]!!.jsonObject
    /**
     * A missing key gives an empty string.
     */
    private fun JsonObject.text(k: String) = this[k]?.jsonPrimitive?.content.orEmpty()
    /** A message bubble: the only nodes that answer a long press. */
    private val bubble = SemanticsMatcher.keyIsDefined(SemanticsActions.OnLongClick)
    private fun conv() = me.call("GET", "/conversations/$cid")
    /**
     * Returns the first RESUMED activity, and throws if none is resumed.
     */
    private fun activity(): Activity = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).first()

    /** Answers the picker that the app just started with a file that holds [bytes]. */
    private fun pick(bytes: ByteArray) {
        // nanoTime keeps each URI distinct, so streams registered by earlier picks do not collide.
        val uri = Uri.parse("content://picker/${System.nanoTime()}")
        shadowOf(activity().contentResolver).registerInputStream(uri, ByteArrayInputStream(bytes))
        // Takes the intent the app launched for a result and answers it with the URI, as a picker
        // app would.
        val asked = shadowOf(activity()).nextStartedActivityForResult
        shadowOf(activity()).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /**
     * Encodes a blank 8×8 RGB PNG, a small valid image for uploads.
     */
    private fun png(): ByteArray = ByteArrayOutputStream().also {
        ImageIO.write(BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", it)
    }.toByteArray()

    @Test fun listShowsUnreadAndLongPressPinsMutesAndDeletes() {
        pair("在吗", "有空吗")
        signIn(me)
        waitFor("有空吗")
        // Two unread messages show as "2" on the chat list row.
        waitUntil { compose.onAllNodesWithText("2").fetchSemanticsNodes().isNotEmpty() }
        longPress(other.nickname); tap("置顶聊天")
        waitUntil { conv().text("pinned") == "true" }
        longPress(other.nickname); tap("消息免打扰")
        waitUntil { conv().text("muted") == "true" }
        longPress(other.nickname); tap("删除聊天")
        waitUntil { compose.onAllNodesWithText("有空吗").fetchSemanticsNodes().isEmpty() }
        // Deleting the chat also clears unread on the server.
        assertEquals("0", conv().text("unread"))
    }

    @Test fun conversationShowsHistoryMarksReadAndLoadsEarlierPages() {
        // Sends 55 numbered lines, so the earliest ones only appear after loading earlier pages.
        pair(*Array(55) { "第${it + 1}条" })
        openChat()
        waitFor("第55条")
        waitUntil { conv().text("unread") == "0" }
        val list = compose.onAllNodes(hasScrollToIndexAction()).onFirst()
        list.performScrollToIndex(0)
        tap("查看更早的消息")
        // The scroll runs inside runCatching and is retried on every pass, so a failed scroll
        // while the list is changing just means waiting for the next pass.
        waitUntil { runCatching { list.performScrollToIndex(0) }.isSuccess && compose.onAllNodesWithText("第1条").fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun sentTextShowsAtOnceAndReachesTheOtherSideButAnEmptyOneIsNotSent() {
        pair()
        openChat()
        // Sends whitespace only. The next message other receives is 你好, which shows this one was
        // never sent.
        send("   ")
        send("你好")
        waitFor("你好")
        assertEquals("你好", other.nextMessage().text("content"))
        // No 发送中 label remains once the server has confirmed the send.
        waitUntil { compose.onAllNodesWithText("发送中").fetchSemanticsNodes().isEmpty() }
    }

    @Test fun textTheServerRefusesIsMarkedFailed() {
        pair()
        // After other blacklists me, the server refuses me's message, and the bubble shows "!".
        other.call("POST", "/friends/blacklist", """{"targetId":${me.id}}""")
        openChat()
        send("被拒收")
        waitFor("!")
    }

    @Test fun liveMessageRaisesUnreadInTheListAndTheChatTabBadge() {
        pair()
        signIn(me)
        other.say("实时消息")
        waitFor("实时消息")
        // At least two "1" nodes must appear: the list row's unread count and the chat tab badge.
        waitUntil { compose.onAllNodesWithText("1").fetchSemanticsNodes().size >= 2 }
    }

    @Test fun imageAndVideoPickedFromTheDeviceAreSent() {
        pair()
        openChat()
        tap("＋"); tap("照片"); pick(png())
        val image = other.nextMessage()
        // The type field tells the image apart from the video, and both media URLs point under
        // /files/.
        assertEquals("2", image.text("type"))
        assertTrue(image.text("mediaUrl").startsWith("/files/"))
        // The video is just 64 arbitrary bytes.
        tap("＋"); tap("视频"); pick(ByteArray(64) { it.toByte() })
        val video = other.nextMessage()
        assertEquals("4", video.text("type"))
        assertTrue(video.text("mediaUrl").startsWith("/files/"))
        // A photo taken while the app was recreated behind the camera (the phone turned) is sent too.
        tap("＋"); tap("拍摄")
        // Captures the pending camera request before recreate, because the answer must reach the
        // new activity.
        val camera = shadowOf(activity()).nextStartedActivityForResult
        recreate()
        // After recreate, the photo is written to the file named by EXTRA_OUTPUT under the new
        // activity's cacheDir/camera. The result is then dispatched by request code to the new
        // activity's result registry, as the system would do after a rotation.
        val shot = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!
        File(File(activity().cacheDir, "camera"), shot.lastPathSegment!!).writeBytes(png())
        (activity() as ComponentActivity).activityResultRegistry.dispatchResult(camera.requestCode, Activity.RESULT_OK, null)
        assertEquals("2", other.nextMessage().text("type"))
    }

    @Test fun currentLocationIsSentAndAMissingOneIsReported() {
        pair()
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        // Permissions are granted, but the location manager has no fix yet, so the first attempt
        // fails with a toast.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        openChat()
        tap("＋"); tap("位置")
        waitToast("获取位置失败")
        val lm = activity().getSystemService(LocationManager::class.java)
        shadowOf(lm).setLocationEnabled(true)
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        // With the provider enabled and a current last-known GPS fix at 18.25, 109.5, the second
        // attempt succeeds.
        shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 18.25; longitude = 109.5; time = System.currentTimeMillis()
        })
        tap("＋"); tap("位置")
        waitFor("18.25000, 109.50000") // the place, shown at once; then the other side gets it
        val place = other.nextMessage()
        assertEquals("6", place.text("type"))
        // 18.25 is exactly representable, so it round-trips as "18.25".
        assertEquals("18.25", place.text("latitude"))
    }

    @Test fun quickPhrasesSendFromTheBarAndThePanelWhichLinksToManaging() {
        pair()
        openChat()
        // Tapping a phrase on the bar sends it at once.
        tap("好的")
        assertEquals("好的", other.nextMessage().text("content"))
        tap("快捷语"); tap("稍等一下")
        assertEquals("稍等一下", other.nextMessage().text("content"))
        // The phrase panel links to the management page, titled 快捷短语.
        tap("快捷语"); tap("管理")
        waitFor("快捷短语")
    }

    @Test fun typingIsSentAndShown() {
        pair()
        openChat()
        settle(3000) // typing goes out at most once in 3 s, and an earlier test may have typed
        type("在打字")
        // The typing event carries the conversation id.
        assertEquals(cid, other.next("typing")["conversationId"]!!.jsonPrimitive.long)
        // other sends a typing event back through its own socket, and the chat shows the
        // indicator.
        other.send("typing", """{"conversationId":$cid}""")
        waitFor("对方正在输入…")
    }

    @Test fun ownMessageIsRecalledForBothSides() {
        pair()
        openChat()
        send("撤回我")
        other.nextMessage()
        longPress("撤回我"); tap("撤回")
        waitFor("你撤回了一条消息")
        // other receives a message.recall event for the conversation.
        assertEquals(cid, other.next("message.recall")["conversationId"]!!.jsonPrimitive.long)
    }

    /**
     * data is private on State, so it is replaced by reflection with a copy that adds
     * recallWindowSeconds = 1 and keeps every other setting.
     */
    @Test fun recallPastTheWindowIsRefused() {
        // The stand-in's recall window, from its settings, made one second long; its accounts stay, as the app may
        // still be asking about the last test's.
        State::class.java.getDeclaredField("data").apply { isAccessible = true }
            .set(ChatServer.st, JsonObject(ChatServer.st.data + ("recallWindowSeconds" to JsonPrimitive(1))))
        pair()
        openChat()
        send("太晚了")
        other.nextMessage()
        // Waits 1.5 s, past the one-second window, before trying to recall.
        settle(1500)
        longPress("太晚了"); tap("撤回")
        waitToast("已超过可撤回时间")
        // A refused recall leaves no recall notice in the chat.
        assertTrue(compose.onAllNodesWithText("你撤回了一条消息").fetchSemanticsNodes().isEmpty())
    }

    @Test fun messageIsCollected() {
        pair("收藏我")
        openChat()
        longPress("收藏我"); tap("收藏")
        waitToast("收藏成功")
        // Checks the server side: me's collections hold exactly one item.
        assertEquals(1, ChatServer.st.users.getValue(me.id).collects.size)
    }

    @Test fun messageIsDeletedLocallyOnly() {
        pair("删我", "留着")
        openChat()
        longPress("删我"); tap("删除")
        waitUntil { compose.onAllNodesWithText("删我").fetchSemanticsNodes().isEmpty() }
        waitFor("留着")
    }

    @Test fun conversationIsReported() {
        pair("广告")
        openChat()
        longPress("广告"); tap("投诉")
        tap("诈骗")
        // The detail text goes into the only text field inside the report dialog.
        compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog())).performTextInput("发钓鱼链接")
        tap("提交举报")
        waitToast("已提交")
        // Takes the last report ChatServer received. The reason joins the category and the text
        // with a full-width colon, and targetId is the conversation id.
        val report = ChatServer.st.received.last { it.first == "report" }.second
        assertEquals("诈骗：发钓鱼链接", report.text("reason"))
        assertEquals("2", report.text("targetType"))
        assertEquals(cid.toString(), report.text("targetId"))
    }

    @Test fun patIsSentByDoubleTapOnTheAvatarAndReceivedPatsShow() {
        pair("拍我")
        openChat()
        waitFor("拍我")
        // Double-tapping the first 🙂 avatar node sends a pat, which other receives with the
        // sender's name.
        compose.onAllNodesWithText("🙂").onFirst().performTouchInput { doubleClick() }
        assertEquals("阿明", other.next("user.pat").text("fromName"))
        // A pat sent through the API to me shows in the chat as a notice.
        other.call("POST", "/user/${me.id}/pat", "{}")
        waitFor("小红 拍了拍 你")
    }

    @Test fun pictureOpensFullScreenTurnsToTheNextAndIsSaved() {
        pair()
        // Stores a PNG in ChatServer's files at the path both picture messages point to.
        ChatServer.st.files["/files/0/pic.png"] = Media("image/png", png())
        other.say("[图片]", 2, ""","mediaUrl":"/files/0/pic.png"""")
        other.say("[图片]", 2, ""","mediaUrl":"/files/0/pic.png"""")
        openChat()
        // The picture's bubble, once loaded, is the only one without text.
        val picture = bubble and !hasText("", substring = true)
        // Two pictures are needed so the viewer can show both 1/2 and 2/2.
        waitUntil { compose.onAllNodes(picture).fetchSemanticsNodes().size == 2 }
        compose.onAllNodes(picture).onFirst().performSemanticsAction(SemanticsActions.OnClick)
        waitFor("1/2")
        // A left swipe on the viewer dialog turns to the next picture.
        compose.onNode(isDialog()).performTouchInput { swipeLeft() }
        waitFor("2/2")
        tap("保存")
        waitToast("已保存到相册")
    }

    @Test fun newsCardSentInChatOpensTheNews() {
        pair()
        val post = ChatServer.st.posts.first()
        other.say(post.title, 7, ""","postId":${post.id}""")
        openChat()
        tap(post.title)
        // The news page is recognised by the first 10 characters of the post's content.
        waitFor(post.content.take(10))
    }

    @Test fun chatSettingsPinMuteSetBackgroundAndClearHistory() {
        pair("旧消息")
        openChat()
        // onFirst allows for more than one node with that content description.
        compose.onAllNodesWithContentDescription("聊天设置").onFirst().performClick()
        tap("置顶聊天"); waitUntil { conv().text("pinned") == "true" }
        tap("消息免打扰"); waitUntil { conv().text("muted") == "true" }
        tap("设置聊天背景"); tap("从相册选择"); pick(png())
        // The chosen background is uploaded, and the conversation stores its /files/ URL.
        waitUntil { conv().text("background").startsWith("/files/") }
        tap("清空聊天记录"); tap("清空")
        waitFor("发消息…")
        waitUntil { compose.onAllNodesWithText("旧消息").fetchSemanticsNodes().isEmpty() }
        // After clearing, the server reports lastMessage as JSON null.
        assertEquals(JsonNull, conv()["lastMessage"])
    }

    @Test fun customerServiceChatOpensFromThePlanetTab() {
        pair()
        signIn(me)
        // The customer service chat opens from the 椰屿 tab and shows 椰屿小助手.
        tap("椰屿"); tap("客服")
        waitFor("发消息…")
        waitFor("椰屿小助手")
    }
}
