/*
 * Tests the moments feed, publishing, the moment detail page and quick phrases through the UI.
 * Accounts, friendships and posts are made through the server API first. UI helpers wait for text,
 * scroll to rows, fill editable fields, click dialog buttons and answer the photo picker.
 * Server-side outcomes are read from ChatServer.st inside synchronized(ChatServer).
 */
package com.ralvero.yeyu.ui

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import chatstub.ChatServer
import com.ralvero.yeyu.AppTest
import com.ralvero.yeyu.Peer
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Moments feed, publishing, detail (issue 9) and quick phrases. */
@Config(qualifiers = "w360dp-h800dp") // tall enough for the sheets and long pages
class MomentsTest : AppTest() {
    private fun friends(a: Peer, b: Peer) {
        b.call("POST", "/user/friend-verify", """{"enabled":false}""")
        a.call("POST", "/friends/requests", """{"toId":${b.id}}""")
    }

    /**
     * Returns the new moment's id as a Long, posted with visibility 0 and no media.
     * toString().toLong() only works when the id is a JSON number, because a JSON string's
     * toString keeps its quotes.
     */
    private fun post(p: Peer, content: String) =
        p.call("POST", "/moments", """{"content":"$content","visibility":0,"media":[]}""").getValue("id").toString().toLong()

    /** Scrolls the Me page to the row [text] and taps it. */
    private fun row(text: String) {
        waitFor(text)
        compose.onAllNodesWithText(text).onFirst().performScrollTo().performClick()
    }

    private fun field(i: Int = 0) = compose.onAllNodes(hasSetTextAction())[i]

    /**
     * Waits until no node contains text even as a substring.
     */
    private fun gone(text: String) = waitUntil { compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isEmpty() }

    private fun confirm(text: String) {
        // Matching only clickable nodes inside a dialog keeps a menu button apart from the same
        // text on the page underneath, such as the per-comment delete buttons.
        waitUntil { compose.onAllNodes(hasText(text) and hasClickAction() and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText(text) and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
    }

    /** Answers the photo picker the screen opened with a picture at [uri]. */
    private fun pickPhoto(uri: Uri) {
        // An 8×8 ARGB bitmap is compressed to PNG; the quality argument has no effect on PNG.
        val bytes = ByteArrayOutputStream().also { Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        // A supplier gives a fresh stream every time the uri is opened, so the picture can be read
        // more than once.
        shadowOf(ctx.contentResolver).registerInputStreamSupplier(uri) { ByteArrayInputStream(bytes) }
        val activity = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).first()
        val request = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test fun feedsOfMineAndOfAFriend() {
        val me = Peer("阿东"); val friend = Peer("阿西")
        friends(me, friend)
        post(me, "我的第一条"); post(friend, "好友的风景")
        signIn(me)
        tap("我的"); row("朋友圈")
        waitFor("我的朋友圈"); waitFor("我的第一条"); waitFor("好友的风景")
        tap("阿西")
        waitFor("阿西的朋友圈")
        gone("我的第一条")
    }

    @Test fun publishesTextWithTwoPicturesThatAFriendSeesButNotAnEmptyMoment() {
        val me = Peer("阿南"); val friend = Peer("阿北")
        friends(me, friend)
        signIn(me)
        tap("我的"); row("朋友圈"); tap("📷 发布朋友圈")
        waitFor("发朋友圈")
        // With nothing written, tapping publish must not leave the compose page, as the next check
        // confirms after settling.
        tap("发布") // nothing written yet: the button stays off
        settle(500)
        waitFor("发朋友圈")
        // Each of the two picks uses its own uri (media/1 and media/2), and the counter must then
        // read "2/9".
        repeat(2) { tap("＋"); pickPhoto(Uri.parse("content://media/external/images/media/${it + 1}")); settle(300) }
        waitFor("2/9")
        field().performTextInput("海边日落")
        // Both pictures must reach the server's file list before publishing, so the moment carries
        // two media entries.
        waitUntil { synchronized(ChatServer) { ChatServer.st.files.size } == 2 }
        tap("发布")
        waitToast("已发布")
        // single() fails unless the friend sees exactly one moment; the content is compared with
        // its JSON quotes.
        val seen = friend.call("GET", "/moments?userId=0")["list"]!!.jsonArray.single().jsonObject
        assertEquals("\"海边日落\"", seen["content"].toString())
        assertEquals(2, seen["media"]!!.jsonArray.size)
    }

    @Test fun detailLikesCommentsRepliesDeletesACommentChangesVisibilityAndDeletes() {
        val me = Peer("阿中"); val friend = Peer("阿友")
        friends(me, friend)
        val id = post(me, "今天天气好")
        friend.call("POST", "/moments/$id/comments", """{"content":"沙发"}""")
        signIn(me)
        // "💬 1" is the post's comment count: the friend's one comment opens the detail page.
        tap("我的"); row("朋友圈"); tap("💬 1")
        waitFor("今天天气好")
        tap("赞"); waitFor("❤️ 阿中")
        field().performTextInput("谢谢捧场"); tap("发送")
        waitFor("谢谢捧场")
        tap("回复"); field().performTextInput("你也好"); tap("发送")
        waitFor("回复 阿友：你也好")
        compose.onAllNodesWithText("删除")[1].performClick() // the second comment: mine
        gone("谢谢捧场")
        tap("⋯"); confirm("设为仅自己可见")
        waitUntil { synchronized(ChatServer) { ChatServer.st.moments.first { it.id == id }.visibility } == 1 }
        compose.onNodeWithContentDescription("返回").performClick()
        // Back in the feed the count reads 2: the friend's comment and the reply remain after my
        // own comment was deleted.
        tap("💬 2")
        // The menu item opens a confirmation dialog, and the second confirm deletes; the server
        // must then hold no moment with this id.
        tap("⋯"); confirm("删除这条朋友圈"); confirm("删除")
        waitUntil { synchronized(ChatServer) { ChatServer.st.moments.none { it.id == id } } }
    }

    @Test fun addsAndDeletesAQuickPhraseButNotOneOverFiftyCharacters() {
        signIn(Peer("阿语"))
        tap("我的"); row("快捷短语")
        settle(1000) // the page's own load answers first, as it does for a person
        // 51 characters are one over the limit. The field must stay empty, which shows that input
        // over the limit is refused outright, not cut down.
        field().performTextInput("字".repeat(51))
        assertTrue(field().fetchSemanticsNode().config[SemanticsProperties.EditableText].text.isEmpty())
        field().performTextInput("马上就到")
        tap("添加")
        // The count moves from 1 after adding to 0 after deleting.
        waitFor("我的短语（1）")
        tap("删除")
        waitFor("我的短语（0）"); gone("马上就到")
    }
}
