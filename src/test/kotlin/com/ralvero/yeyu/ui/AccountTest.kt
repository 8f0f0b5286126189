/*
 * Exercises the account screens through the app under Robolectric against ChatServer. Peer
 * accounts act as both the signed-in user and the server-side view. Each test creates its Peers,
 * signs the app in (sometimes straight onto a route), navigates by visible labels through
 * AppTest's tap, waitFor, waitToast and type helpers, and then checks the result twice: once in
 * the UI or app stores and once on the server. The local helpers pick rows on long pages and
 * dialog buttons whose labels also appear behind the dialog.
 */
package com.ralvero.yeyu.ui

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyChild
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasParent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.unit.dp
import chatstub.ChatServer
import com.ralvero.yeyu.AppTest
import com.ralvero.yeyu.Peer
import com.ralvero.yeyu.Peer.Companion.text
import com.ralvero.yeyu.data.AccountStore
import com.ralvero.yeyu.data.AppState
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.annotation.Config

/** Account screens (issue 11): account and security, devices, password, phone, real name, switch, delete, collections, beans. */
@Config(qualifiers = "w360dp-h800dp") // tall enough for the sheets and long pages
class AccountTest : AppTest() {
    /** Signs [peer] in, then opens the app again at [route], the way the QA start-route link does. */
    private fun openAt(peer: Peer, route: String) {
        // Signing in first stores the session, so the route link then opens the page as that user.
        signIn(peer)

        launch("talktool://qa/route/$route")
    }

    /** Scrolls the Me page to the row [text] and taps it. */
    private fun row(text: String) {
        waitFor(text)
        // onFirst allows for the label appearing more than once. Scrolling first brings a row
        // below the fold into view before the click.
        compose.onAllNodesWithText(text).onFirst().performScrollTo().performClick()
    }

    /** Taps [text] in the open dialog. */
    private fun confirm(text: String) {
        // Matching only inside a dialog separates the confirm button from a same-labelled control
        // behind it, such as the 移除 button that opened the dialog.
        waitUntil { compose.onAllNodes(hasText(text) and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()
    }

    /** Whether a REST call as [peer] still goes through. */
    private fun works(peer: Peer) = runCatching { peer.call("GET", "/user/me") }.isSuccess

    @Test fun accountPageCountsDevicesAndAccountsAndRemovesAnotherDevice() {
        val me = Peer("阿明") // signed up on "another phone": that is a second device of the account
        signIn(me)
        tap("我的"); tap("账号与安全")
        // The account page shows "2 台" for devices and "1 个" for accounts.
        waitFor("2 台"); waitFor("1 个")
        tap("登录设备")
        waitFor("本机")
        tap("移除"); confirm("移除")
        waitToast("已退出该设备")
        waitFor("已下线")
        // After the removal, the Peer's own REST session is refused.
        assertFalse(works(me))
    }

    @Test fun changesThePasswordButNotWithAWrongOldOne() {
        val me = Peer("阿芳")
        signIn(me)
        tap("我的"); tap("账号与安全"); tap("登录密码")
        type("原密码", "wrong999"); type("新密码", "newpass88")
        tap("确认修改")
        waitToast("原密码错误")
        // Reopens the password page through the route link before the second attempt, this time
        // with the Peer's real old password.
        launch("talktool://qa/route/me/pwd")
        type("原密码", me.password); type("新密码", "newpass88")
        tap("确认修改")
        waitToast("登录密码已修改")
        // call throws on failure, as works relies on, so this login succeeding is the check that
        // the new password took effect.
        me.call("POST", "/auth/password/login", """{"phone":"${me.phone}","password":"newpass88"}""")
    }

    @Test fun changesThePhoneWithAnSmsCode() {
        val me = Peer("阿强")
        openAt(me, "me/phone")
        val phone = Peer.nextPhone()
        type("新手机号", phone)
        tap("获取验证码")
        waitToast("验证码已发送")
        // Reads the code ChatServer issued for the new number; !! fails the test if no SMS went to
        // it.
        type("短信验证码", ChatServer.lastSmsCode(phone)!!)
        tap("确认更换")
        waitToast("手机号已变更")
        // The toast alone does not prove the change reached AccountStore, so the stored phone is
        // checked as well.
        waitUntil { AccountStore.current.phone == phone }
    }

    @Test fun submitsRealNameAndRefusesAnIdOfTheWrongForm() {
        val me = Peer("阿华")
        openAt(me, "me/realname")
        type("真实姓名", "张三"); type("身份证号", "12345")
        tap("提交认证")
        waitToast("身份证号格式不正确")
        // Appends to the rejected "12345", so the field then holds 18 characters: "12345" plus
        // "678901234567X".
        compose.onNode(hasSetTextAction() and hasText("12345")).performTextInput("678901234567X")
        tap("提交认证")
        waitToast("已提交，审核中")
        // The masked forms show only the name's first character, and the first three and last four
        // characters of the 18-character id.
        waitFor("审核中"); waitFor("张*"); waitFor("123***********567X")
    }

    @Test fun switchesToAnotherBoundAccountAndBackAndRemovesOne() {
        val me = Peer("主号")
        // The stand-in has no call that opens a second account on a phone: the test opens two.
        val (second, third) = synchronized(ChatServer) {
            ChatServer.st.newUser(me.phone).also { it.nickname = "小号" } to ChatServer.st.newUser(me.phone).also { it.nickname = "三号" }
        }
        signIn(me)
        tap("我的"); row("切换账号")
        tap("小号")
        waitToast("已切换到 小号")
        waitUntil { AccountStore.currentId == second.id }
        row("切换账号")
        waitFor("三号")
        // The 退出 control is matched through its parent row containing 三号, since other account rows
        // have their own.
        compose.onNode(hasText("退出") and hasParent(hasText("三号", substring = true))).performClick()
        confirm("退出")
        waitToast("已退出账号「三号」")
        waitUntil { compose.onAllNodesWithText("三号").fetchSemanticsNodes().isEmpty() }
        // Leaving a bound account from this list deactivates it on the server.
        assertTrue(third.deactivated)
        tap("主号")
        waitToast("已切换到 主号")
        waitUntil { AccountStore.currentId == me.id }
    }

    @Test fun deactivatesToTheLoginPageAndSigningInAgainUndoesIt() {
        val me = Peer("阿杰")
        openAt(me, "me/delete")
        tap("申请注销"); confirm("注销")
        waitToast("账号已注销，30 天内登录可撤销")
        // Deactivation sends the app back to the AUTH phase.
        waitUntil { AppState.phase == AppState.Phase.AUTH }
        assertFalse(works(me))

        // Signing in again restores the account, which the check on AccountStore.currentId
        // confirms.
        signIn(me)
        waitUntil { AccountStore.currentId == me.id }
    }

    @Test fun listsCollectionsOpensACollectedPostAndRemovesIt() {
        val me = Peer("阿兰")
        // Takes the first post from the server's list, so at least one post must exist; first()
        // throws otherwise.
        val post = me.call("GET", "/posts")["list"]!!.jsonArray.first().jsonObject
        val title = post.text("title")
        // The post is collected through the API before the app starts, so it is already in the
        // list on first load.
        me.call("POST", "/posts/${post.text("id")}/collect", "{}")
        signIn(me)
        tap("我的"); row("我的收藏")
        tap(title)
        // A "评论 " label shows the post page opened from the collection.
        waitFor("评论 ")
        compose.onNodeWithContentDescription("返回").performClick()
        tap("管理")
        // In manage mode a row is picked by its round check box at the start of the row.
        compose.onNode(hasClickAction() and hasAnyChild(hasText(title, substring = true)))
            .performTouchInput { click(Offset(26.dp.toPx(), centerY)) }
        tap("删除（1）")
        waitToast("已删除")
        waitFor("还没有收藏")
    }

    @Test fun showsTheBeansBalanceTheNextPageOfTransactionsAndADetail() {
        val me = Peer("阿宝")
        // Adds 21 RECHARGE entries of 1 bean each. A total income of 121 then means the sign-up
        // grant is 100 (121 − 21).
        synchronized(ChatServer) { ChatServer.st.user(me.id).let { u -> repeat(21) { ChatServer.st.addBeans(u, 1, "RECHARGE", "") } } }
        openAt(me, "me/beans")
        waitFor("累计收入 121")
        waitFor("加载更多")
        // With the extra entries on top, the sign-up grant entry only appears after tapping 加载更多.
        compose.onNode(hasText("加载更多")).performScrollTo().performClick()
        waitUntil { compose.onAllNodes(hasText("注册赠送", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        // Opens that entry's detail, which shows a 流水号 and a 变动后 value.
        compose.onNode(hasClickAction() and hasText("注册赠送", substring = true)).performScrollTo().performClick()
        waitFor("流水号")
        waitFor("变动后")
    }
}
