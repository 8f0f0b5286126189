/*
 * Shows a group and its management tools, all read from a GroupInfo fetched by reloadGroupInfo.
 * There are three outcomes: a loading or error line, a join preview when no member is flagged
 * isMe, and the full page for members. iAmOwner and iAmAdmin decide which rows and buttons appear.
 * Most store calls report through done, which shows a toast and reloads, so the page shows the
 * server's state afterwards. The QR and leave/dismiss dialogs sit outside the main column and read
 * info again, so they can only appear once a group has loaded.
 */
package com.ralvero.yeyu.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.ralvero.yeyu.data.Api
import com.ralvero.yeyu.data.ApiService
import com.ralvero.yeyu.data.ConversationStore
import com.ralvero.yeyu.data.FriendStore
import com.ralvero.yeyu.data.GroupInfo
import com.ralvero.yeyu.data.GroupMember
import com.ralvero.yeyu.data.GroupNotice
import com.ralvero.yeyu.data.GroupStore
import com.ralvero.yeyu.ui.components.AccountAvatar
import com.ralvero.yeyu.ui.components.AppIcons
import com.ralvero.yeyu.ui.components.DialogBackHandler
import com.ralvero.yeyu.ui.components.GroupAvatar
import com.ralvero.yeyu.ui.components.PrimaryButton
import com.ralvero.yeyu.ui.components.QrContent
import com.ralvero.yeyu.ui.components.QrImage
import com.ralvero.yeyu.ui.components.ScreenTopBar
import com.ralvero.yeyu.ui.components.SectionCard
import com.ralvero.yeyu.ui.components.SettingsRow
import com.ralvero.yeyu.ui.components.showToast
import com.ralvero.yeyu.ui.theme.bgLight
import com.ralvero.yeyu.ui.theme.brandBlue
import com.ralvero.yeyu.ui.theme.dangerRed
import com.ralvero.yeyu.ui.theme.textHint
import com.ralvero.yeyu.ui.theme.textPrimary
import com.ralvero.yeyu.ui.theme.textSecondary

/**
 * 群资料与管理：成员（群主设管理员，管理员移出成员）、添加成员、群名、群公告、群二维码、
 * 扫码入群与全员禁言开关（管理员）、我的群昵称、退出或解散；未加入的群只显示预览和加入。
 */
@Composable
fun GroupInfoScreen(id: Long, onBack: () -> Unit, onFriend: (Long) -> Unit, onChat: () -> Unit, onNotices: () -> Unit) {
    val ctx = LocalContext.current
    // These holders are MutableState objects rather than delegated vars because reloadGroupInfo
    // and GroupInfoHeaderContent receive them as holders.
    val loading = remember { mutableStateOf(false) }
    val loadError = remember { mutableStateOf<String?>(null) }
    val info = remember { mutableStateOf<GroupInfo?>(null) }
    val notices = remember { mutableStateOf<List<GroupNotice>>(emptyList()) }
    val editName = remember { mutableStateOf(false) }
    val nameText = remember { mutableStateOf("") }
    val noticeText = remember { mutableStateOf("") }
    var editNotice by remember { mutableStateOf(false) }
    var editNick by remember { mutableStateOf(false) }
    var nickText by remember { mutableStateOf("") }
    var adding by remember { mutableStateOf(false) }
    // Holds the friend ids ticked in the add-members panel.
    val picked = remember { mutableStateOf<Set<Long>>(emptySet()) }
    var showQr by remember { mutableStateOf(false) }
    var confirm by remember { mutableStateOf(false) }
    // Each reload refreshes the group detail and the notice list together and resets the name and
    // notice drafts to the loaded values.
    val reload = { reloadGroupInfo(id, loading, loadError, info, nameText, noticeText, notices) }
    // Runs once per group id. The done factory below builds one callback per success message:
    // done("已移出群聊") yields the (String?) -> Unit that a store call expects.
    LaunchedEffect(id) { reload() }
    // 管理操作的统一回调：失败提示错误，成功提示并重新加载
    val done = { ok: String -> { err: String? -> if (err != null) showToast(ctx, err) else { showToast(ctx, ok); reload() } } }

    Column(Modifier.fillMaxSize().background(bgLight).windowInsetsPadding(WindowInsets.statusBars).imePadding()) {
        ScreenTopBar("群聊信息", onBack)
        val g = info.value
        // Membership is judged by whether any member is flagged isMe. A loaded group without such
        // a member shows GroupJoinPreview instead of the management page.
        if (g == null) {
            Text(loadError.value ?: "加载中…", color = textHint, fontSize = 14.sp, modifier = Modifier.padding(24.dp))
        } else if (g.members.none { it.isMe }) {
            GroupJoinPreview(g, ctx, reload)
        } else Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            SectionCard {
                // GroupInfoHeaderContent(...) yields a function, and the trailing () calls it
                // right here inside the card.
                GroupInfoHeaderContent(g, id, ctx, loadError, info, notices, editName, nameText, loading, noticeText)()
            }
            Spacer(Modifier.height(10.dp))
            SectionCard {
                // The heading counts the members list itself, not memberCount, which only the join
                // preview uses.
                Text("群成员（${g.members.size}）", color = textSecondary, fontSize = 13.sp, modifier = Modifier.padding(start = 16.dp, top = 12.dp, bottom = 4.dp))
                g.members.forEach { m -> MemberRow(g, m, onFriend, done) }
                // Toggling the add panel always empties the selection, so a reopened panel starts
                // with nothing ticked.
                SettingsRow(title = "添加成员", icon = AppIcons.personAdd, onClick = { adding = !adding; picked.value = emptySet() })
                if (adding) {
                    // Candidates are friends who are not already members. For example, friends 1,
                    // 2 and 3 with user 2 in the group leave 1 and 3.
                    val candidates = FriendStore.friends.filter { f -> g.members.none { it.user.id == f.id } }
                    if (candidates.isEmpty()) Text("没有可添加的好友", color = textHint, fontSize = 13.sp, modifier = Modifier.padding(16.dp))
                    // AddMembersItem gets the whole candidate list, the shared selection and one
                    // index per row.
                    candidates.indices.forEach { AddMembersItem(candidates, picked, it) }
                    if (candidates.isNotEmpty()) Row(Modifier.padding(16.dp)) {
                        // The button stays disabled until at least one friend is picked. On
                        // success the panel closes, the count n returned by the store is shown,
                        // and the page reloads.
                        PrimaryButton(text = "确定添加（${picked.value.size}）", enabled = picked.value.isNotEmpty(), onClick = {
                            GroupStore.addMembers(id, picked.value.toList()) { n, err ->
                                if (err != null) showToast(ctx, err) else { adding = false; showToast(ctx, "已添加 $n 人"); reload() }
                            }
                        })
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
            SectionCard {
                SettingsRow(title = "群公告", icon = AppIcons.doc, value = "${notices.value.size} 条", onClick = onNotices)
                // Only admins can publish notices. Everyone else sees just the count row, which
                // leads to onNotices.
                if (g.iAmAdmin) {
                    if (editNotice) EditInline(
                        value = noticeText.value,
                        onValueChange = { if (it.length <= 500) noticeText.value = it },
                        placeholder = "群公告",
                        onCommit = { GroupStore.updateNotice(id, noticeText.value.trim()) { err -> if (err == null) editNotice = false; done("群公告已发布")(err) } }
                    ) else SettingsRow(title = "发布群公告", icon = AppIcons.edit, value = g.notice, onClick = { editNotice = true })
                }
                // The QR row appears only while qrJoin is on.
                if (g.qrJoin) SettingsRow(title = "群二维码", icon = AppIcons.qrCode, onClick = { showQr = true })
                // first { isMe } cannot throw here, because this branch is reached only when some
                // member is flagged isMe.
                val me = g.members.first { it.isMe }
                if (editNick) EditInline(
                    value = nickText,
                    onValueChange = { if (it.length <= 20) nickText = it },
                    placeholder = "我在本群的昵称",
                    onCommit = { GroupStore.setMyNickname(id, nickText.trim()) { err -> if (err == null) editNick = false; done("群昵称已修改")(err) } }
                ) else SettingsRow(title = "我在本群的昵称", icon = AppIcons.badge, value = me.groupNickname, onClick = { nickText = me.groupNickname; editNick = true })
            }
            // The switches show g.qrJoin and g.muted and only pass the requested value on. They
            // flip only after done reloads a new GroupInfo, so a failed call leaves them where
            // they were.
            if (g.iAmAdmin) {
                Spacer(Modifier.height(10.dp))
                SectionCard {
                    SwitchRow("允许扫码入群", g.qrJoin) { on -> GroupStore.setQrJoin(id, on, done(if (on) "已开启扫码入群" else "已关闭扫码入群")) }
                    SwitchRow("全员禁言", g.muted) { on -> GroupStore.muteAll(id, on, done(if (on) "已开启全员禁言" else "已关闭全员禁言")) }
                }
            }
            // Owners see dismiss and everyone else sees quit. Either one only opens the confirm
            // dialog.
            Text(if (g.iAmOwner) "解散群聊" else "退出群聊", color = dangerRed, fontSize = 16.sp,
                modifier = Modifier.fillMaxWidth().padding(16.dp).clip(RoundedCornerShape(12.dp)).background(Color.White)
                    .clickable { confirm = true }.padding(14.dp), textAlign = androidx.compose.ui.text.style.TextAlign.Center)
        }
    }
    // info is read again after the column so the dialogs below can use the loaded group.
    val g = info.value
    if (showQr && g != null) Dialog(onDismissRequest = { showQr = false }) {
        DialogBackHandler { showQr = false }
        Column(Modifier.clip(RoundedCornerShape(20.dp)).background(Color.White).padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Text(g.name, color = textPrimary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            Spacer(Modifier.height(14.dp))
            QrImage(QrContent.group(g.groupNo))
            Spacer(Modifier.height(10.dp))
            Text("扫一扫二维码，加入群聊", color = textHint, fontSize = 12.sp)
        }
    }
    // owner is captured when the dialog is built. The after callback reuses it for the success
    // text and then calls onChat.
    if (confirm && g != null) {
        val owner = g.iAmOwner
        ConfirmDialog(if (owner) "解散群聊" else "退出群聊", if (owner) "解散后所有成员将被移出该群" else "退出后将不再接收此群消息",
            if (owner) "解散" else "退出", danger = true, onConfirm = {
                confirm = false
                val after = { err: String? -> if (err != null) showToast(ctx, err) else { showToast(ctx, if (owner) "群聊已解散" else "已退出群聊"); onChat() } }
                if (owner) GroupStore.dismiss(id, after) else GroupStore.quit(id, after)
            }, onDismiss = { confirm = false })
    }
}

/** 成员行：群主设/取消管理员；管理员可移出普通成员（群主可移出管理员）。 */
@Composable
private fun MemberRow(g: GroupInfo, m: GroupMember, onFriend: (Long) -> Unit, done: (String) -> (String?) -> Unit) {
    // Tapping any row except your own opens that user through onFriend.
    Row(Modifier.fillMaxWidth().clickable { if (!m.isMe) onFriend(m.user.id) }.padding(horizontal = 16.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        AccountAvatar(m.user.face, m.user.avatar, 36.dp)
        Text(m.groupNickname.ifBlank { GroupStore.memberName(m) }, color = textPrimary, fontSize = 15.sp, modifier = Modifier.weight(1f))
        if (m.isOwner) Text("群主", color = brandBlue, fontSize = 11.sp)
        else if (m.isAdmin) Text("管理员", color = brandBlue, fontSize = 11.sp)
        // Only the owner sees the admin toggle, and never on their own row or the owner's row. The
        // request asks for the opposite of m.isAdmin.
        if (g.iAmOwner && !m.isMe && !m.isOwner) {
            PillButton(if (m.isAdmin) "取消管理员" else "设为管理员") {
                GroupStore.setAdmin(g.id, m.user.id, !m.isAdmin, done(if (m.isAdmin) "已取消管理员" else "已设为管理员"))
            }
        }
        // For example, an admin looking at another admin gets no 移出 button, because iAmOwner is
        // false and m.isAdmin is true.
        if (g.iAmAdmin && !m.isMe && !m.isOwner && (g.iAmOwner || !m.isAdmin)) {
            PillButton("移出", danger = true) { GroupStore.removeMember(g.id, m.user.id, done("已移出群聊")) }
        }
    }
}

/**
 * A stateless switch row: checked comes from the caller, and each toggle hands the requested value
 * to onChange.
 */
@Composable
private fun SwitchRow(title: String, checked: Boolean, onChange: (Boolean) -> Unit) {
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        Text(title, color = textPrimary, fontSize = 15.sp, modifier = Modifier.weight(1f))
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/** 未加入的群：群预览 + 按群号加入。 */
@Composable
private fun GroupJoinPreview(g: GroupInfo, ctx: Context, reload: () -> Unit) {
    // joining disables the button for the whole request, so a second tap cannot start another
    // join.
    var joining by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxWidth().padding(16.dp).clip(RoundedCornerShape(12.dp)).background(Color.White).padding(20.dp),
        horizontalAlignment = Alignment.CenterHorizontally) {
        GroupAvatar(g.id, size = 64.dp)
        Spacer(Modifier.height(10.dp))
        Text(g.name, color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        Text("群号 ${g.groupNo} · ${g.memberCount} 人", color = textSecondary, fontSize = 13.sp)
        if (g.notice.isNotBlank()) Text("群公告：${g.notice}", color = textPrimary, fontSize = 14.sp, modifier = Modifier.padding(top = 10.dp))
        Spacer(Modifier.height(16.dp))
        PrimaryButton(text = if (joining) "加入中…" else "加入群聊", enabled = !joining, onClick = {
            joining = true
            Api.run({ ui ->
                val (joined, _) = ApiService.joinGroupByNo(g.groupNo)
                // A failed conversation sync is swallowed, so a successful join still reports
                // 已加入群聊.
                runCatching { ConversationStore.sync() }
                // Only the joined flag from the response is used. reload then fetches the group
                // again, and the page switches to the member view once a member is flagged isMe.
                // The failure lambda also resets joining.
                ui { joining = false; if (joined) { showToast(ctx, "已加入群聊"); reload() } else showToast(ctx, "加入失败") }
            }) { joining = false; showToast(ctx, it) }
        })
    }
}

/** 重新加载群资料（群名/公告草稿随之更新）和群公告列表，成员顺带写入头像缓存。 */
internal fun reloadGroupInfo(
    groupId: Long,
    loadingState: MutableState<Boolean>,
    loadErrorState: MutableState<String?>,
    infoState: MutableState<GroupInfo?>,
    nameTextState: MutableState<String>,
    noticeTextState: MutableState<String>,
    noticesState: MutableState<List<GroupNotice>>,
) {
    // loading is set before the request and cleared in the callback, whatever the result.
    loadingState.value = true
    GroupStore.detail(groupId) { g, err ->
        loadingState.value = false
        // A null group with no error text still yields 群不存在, and a success clears any earlier
        // error. On failure infoState keeps its previous value, so an already loaded page stays
        // shown.
        loadErrorState.value = if (g == null) err ?: "群不存在" else null
        if (g != null) {
            // Members are passed to primeMembers before the info state changes.
            GroupStore.primeMembers(groupId, g.members)
            infoState.value = g
            nameTextState.value = g.name
            noticeTextState.value = g.notice
        }
    }
    // Started right after the detail call without waiting for its result. A failed fetch keeps the
    // previous notice list.
    GroupStore.notices(groupId) { list, err -> if (err == null) noticesState.value = list }
}
