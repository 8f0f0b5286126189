/*
 * Drives the group screens through the app's UI, while test accounts (Peer) set up friendships and
 * groups directly on the test chat server and read results back through its HTTP API. Each test
 * builds its accounts and group first, signs one account in and taps through the screens by their
 * visible text. It then checks a toast, a message that another peer receives, or the group as the
 * server reports it. openGroupInfo assumes that a group named "Trip" already exists and that the
 * signed-in account belongs to it.
 */
package com.ralvero.yeyu.ui

import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.test.platform.app.InstrumentationRegistry
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry
import androidx.test.runner.lifecycle.Stage
import com.ralvero.yeyu.AppTest
import com.ralvero.yeyu.Peer
import com.ralvero.yeyu.Peer.Companion.text
import com.ralvero.yeyu.ui.components.QrContent
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** Groups (jobs E1–E4, E6) from MainActivity against the chat server's stand-in, with three or more accounts. */
@Config(qualifiers = "w400dp-h1000dp")
class GroupsTest : AppTest() {
    /**
     * b's friend verification is turned off before a sends the request, so later steps can find b
     * among a's friends without b accepting anything.
     */
    private fun befriend(a: Peer, b: Peer) {
        b.call("POST", "/user/friend-verify", """{"enabled":false}""")
        a.call("POST", "/friends/requests", """{"toId":${b.id}}""")
    }

    /** [owner] creates group [name] with [members] on the stand-in; returns the group as the server sends it. */
    private fun group(owner: Peer, name: String, vararg members: Peer) =
        owner.call("POST", "/groups", """{"name":"$name","memberIds":[${members.joinToString { "${it.id}" }}]}""")

    /**
     * Works on the index-th editable node in tree order, so 0 is the first field. Clearing first
     * means the field ends up holding exactly text instead of having it appended to what was
     * already there.
     */
    private fun type(text: String, index: Int = 0) = compose.onAllNodes(hasSetTextAction())[index].run {
        performTextClearance(); performTextInput(text)
    }

    /**
     * True when no node shows exactly text; used with all() to prove that a whole set of labels is
     * absent.
     */
    private fun none(text: String) = compose.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()

    /** Signs [me] in, then Contacts → 群聊 → the group "Trip"'s chat → 群聊信息. */
    private fun openGroupInfo(me: Peer) {
        signIn(me)
        tap("联系人"); tap("群聊"); tap("Trip")
        // The chat's input hint shows that the group chat has opened, and "群号" then shows that the
        // info page has loaded.
        waitFor("发消息…")
        compose.onNodeWithContentDescription("群聊信息").performClick()
        waitFor("群号")
    }

    @Test fun createAGroupFromTwoFriendsAndChatInIt() {
        val me = Peer("Amy"); val bob = Peer("Bob"); val cat = Peer("Cat")
        befriend(me, bob); befriend(me, cat)
        signIn(me)
        tap("联系人"); tap("群聊"); tap("发起群聊")
        tap("Bob"); tap("Cat"); tap("创建")
        // Picking two members but no name must stop at the name-required toast, before any group
        // is created.
        waitToast("请输入群名称")
        type("Trip")
        tap("创建")
        waitFor("发消息…")
        type("hello all")
        tap("发送")
        // Each member's event stream must deliver a message.new whose content is the text that was
        // sent.
        listOf(bob, cat).forEach { p ->
            assertEquals("hello all", p.next("message.new")["message"]!!.jsonObject.text("content"))
        }
    }

    @Test fun renameAndPostANoticeThatTheNoticesPageLists() {
        val me = Peer("Amy"); val bob = Peer("Bob")
        // The server's "id" for the group is kept, so later GET /groups/$gid calls check the
        // server rather than the screen.
        val gid = group(me, "Trip", bob).text("id")
        openGroupInfo(me)
        tap("修改群名称"); type("Trip2"); tap("完成")
        waitToast("群名称已修改")
        tap("发布群公告"); type("Meet at nine"); tap("完成")
        waitToast("群公告已发布")
        assertEquals("Trip2", me.call("GET", "/groups/$gid").text("name"))
        tap("群公告")
        waitFor("Meet at nine")
        waitFor("最新")
    }

    @Test fun addAMemberAndRemoveOne() {
        val me = Peer("Amy"); val bob = Peer("Bob"); val cat = Peer("Cat")
        befriend(me, cat)
        val gid = group(me, "Trip", bob).text("id")
        openGroupInfo(me)
        tap("添加成员"); tap("Cat"); tap("确定添加（1）")
        waitToast("已添加 1 人")
        // memberCount comes back as a string: Amy and Bob make 2, adding Cat makes "3", and one
        // removal brings it back to "2".
        assertEquals("3", me.call("GET", "/groups/$gid").text("memberCount"))
        tap("移出")
        waitToast("已移出群聊")
        assertEquals("2", me.call("GET", "/groups/$gid").text("memberCount"))
    }

    @Test fun makeAMemberAnAdmin() {
        val me = Peer("Amy"); val bob = Peer("Bob")
        val gid = group(me, "Trip", bob).text("id")
        openGroupInfo(me)
        tap("设为管理员")
        waitToast("已设为管理员")
        waitFor("取消管理员")
        // Bob's own view of the group must report myRole "1" once he has been made admin.
        assertEquals("1", bob.call("GET", "/groups/$gid").text("myRole"))
    }

    @Test fun muteAll() {
        val me = Peer("Amy"); val bob = Peer("Bob")
        val gid = group(me, "Trip", bob).text("id")
        openGroupInfo(me)
        waitFor("全员禁言")
        // The mute-all switch is taken to be the second toggleable node on the page (index 1); if
        // the page's switches change order, this click lands on a different switch.
        compose.onAllNodes(isToggleable())[1].performClick()
        waitToast("已开启全员禁言")
        assertEquals("true", me.call("GET", "/groups/$gid").text("muted"))
    }

    @Test fun aPlainMemberGetsNoAdminActionsAndCanQuit() {
        val owner = Peer("Amy"); val me = Peer("Bob"); val cat = Peer("Cat")
        val gid = group(owner, "Trip", me, cat).text("id")
        openGroupInfo(me)
        waitFor("退出群聊")
        // None of the admin-only labels may appear for a plain member.
        assertTrue(listOf("修改群名称", "发布群公告", "全员禁言", "设为管理员", "移出", "解散群聊").all(::none))
        tap("退出群聊"); tap("退出")
        waitToast("已退出群聊")
        // The group had three members (Amy, Bob, Cat), so after Bob quits the owner sees "2".
        assertEquals("2", owner.call("GET", "/groups/$gid").text("memberCount"))
    }

    @Test fun theOwnerDismissesTheGroup() {
        val me = Peer("Amy"); val bob = Peer("Bob")
        val no = group(me, "Trip", bob).text("groupNo")
        openGroupInfo(me)
        tap("解散群聊"); tap("解散")
        waitToast("群聊已解散")
        // Once the group is dismissed, looking it up by its number must throw; runCatching turns
        // that throw into a failure result.
        assertTrue(runCatching { bob.call("GET", "/groups/byNo/$no") }.isFailure)
    }

    @Test fun aNonMemberOpensAGroupLinkSeesThePreviewAndJoins() {
        val owner = Peer("Amy"); val me = Peer("Dan")
        val g = group(owner, "Trip", Peer("Bob"))
        signIn(me)
        // callActivityOnNewIntent hands the link to the already resumed activity, the same way a
        // link opened while the app is running arrives.
        val activity = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).first()
        val link = Intent(Intent.ACTION_VIEW, Uri.parse(QrContent.group(g.text("groupNo"))))
        InstrumentationRegistry.getInstrumentation().callActivityOnNewIntent(activity, link)
        waitFor("群号 ${g.text("groupNo")}")
        tap("加入群聊")
        waitToast("已加入群聊")
        waitFor("退出群聊")
        // Amy, Bob and the joining Dan give a count of "3".
        assertEquals("3", owner.call("GET", "/groups/${g.text("id")}").text("memberCount"))
    }

    @Test fun aNonMemberTypesTheGroupNumberAndJoins() {
        val owner = Peer("Amy"); val me = Peer("Dan")
        val g = group(owner, "Trip", Peer("Bob"))
        signIn(me)
        tap("联系人"); tap("添加朋友"); tap("找群")
        type(g.text("groupNo"))
        tap("搜索")
        // The search result names the owner by nickname, which shows that the group number
        // matched.
        waitFor("群主 Amy")
        tap("加入群聊")
        waitFor("发消息…")
        assertEquals("3", owner.call("GET", "/groups/${g.text("id")}").text("memberCount"))
    }
}
