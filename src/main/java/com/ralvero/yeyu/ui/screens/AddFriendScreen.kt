/*
 * Runs the add-friend screen. On tab 0 it searches users by keyword and sends a friend request. On
 * tab 1 it looks up a group by number and joins it. Remembered state carries the flow: a search
 * fills users or group, tapping a user fills applyTo to open the request card, and a successful
 * add or join may pass a conversation id to onOpenConversation. The busy flag is raised by the
 * search, the request and the join, and it blocks each of them from starting again until its
 * callback clears it.
 */
package com.ralvero.yeyu.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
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
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import com.ralvero.yeyu.data.AccountStore
import com.ralvero.yeyu.data.Api
import com.ralvero.yeyu.data.ApiService
import com.ralvero.yeyu.data.ConversationStore
import com.ralvero.yeyu.data.FriendStore
import com.ralvero.yeyu.data.UserBrief
import com.ralvero.yeyu.ui.components.AccountAvatar
import com.ralvero.yeyu.ui.components.DividerLine
import com.ralvero.yeyu.ui.components.PrimaryButton
import com.ralvero.yeyu.ui.components.ScreenTopBar
import com.ralvero.yeyu.ui.components.showToast
import com.ralvero.yeyu.ui.theme.bgLight
import com.ralvero.yeyu.ui.theme.brandBlue
import com.ralvero.yeyu.ui.theme.dangerRed
import com.ralvero.yeyu.ui.theme.textHint
import com.ralvero.yeyu.ui.theme.textPrimary
import com.ralvero.yeyu.ui.theme.textSecondary

/**
 * 添加朋友：tab 0 按椰屿号或昵称找人并发好友申请（对方无需验证时直接进入聊天），
 * tab 1 按群号找群，看群预览后加入。
 */
@Composable
fun AddFriendScreen(
    onBack: () -> Unit,
    onOpenConversation: (Long) -> Unit,
    initialQuery: String = "",
    initialTab: Int = 0,
) {
    val ctx = LocalContext.current
    // Any initialTab other than 1 falls back to the people tab, so a value such as 5 still opens
    // 找人.
    var tab by remember { mutableStateOf(if (initialTab == 1) 1 else 0) }
    var query by remember { mutableStateOf(initialQuery) }
    // null means no search has run yet, so nothing is listed; an empty list means a search ran and
    // found nothing, which shows the no-result text.
    var users by remember { mutableStateOf<List<UserBrief>?>(null) }
    // Holds the last group found. It is null when the lookup finds nothing or fails, and null
    // hides the preview card.
    var group by remember { mutableStateOf<ApiService.GroupPreview?>(null) }
    // The user whose request card is open. It is cleared once a request goes through, which closes
    // the card, and kept on error so the user can retry.
    var applyTo by remember { mutableStateOf<UserBrief?>(null) }
    var message by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }

    // Reads tab at call time, so one function serves both tabs. Each tab writes only its own
    // result holder, so switching back to a tab shows that tab's last result again.
    fun search() {
        val kw = query.trim()
        // A keyword made only of spaces trims to empty and is stopped here with a hint for the
        // current tab, before busy is raised.
        if (kw.isEmpty()) {
            showToast(ctx, if (tab == 0) "请输入椰屿号或昵称" else "请输入群号")
            return
        }
        busy = true
        // User search answers through a callback with either a list or an error message; busy is
        // cleared on both paths.
        if (tab == 0) FriendStore.search(kw) { list, err ->
            busy = false
            if (err != null) showToast(ctx, err) else users = list
        } else Api.run({ ui ->
            val p = ApiService.groupByNo(kw)
            // A null preview counts as not found: group becomes null and a toast names the
            // keyword. busy and group are only changed inside the ui block.
            ui { busy = false; group = p; if (p == null) showToast(ctx, "未找到群 $kw") }
        }) { busy = false; group = null; showToast(ctx, it) }
    }
    // 从扫码/联系人搜索带着关键词进来时直接搜一次
    LaunchedEffect(Unit) { if (initialQuery.isNotBlank()) search() }

    // statusBars padding keeps the top bar below the status bar, and imePadding lifts the content
    // above the soft keyboard.
    Column(Modifier.fillMaxSize().background(bgLight).windowInsetsPadding(WindowInsets.statusBars).imePadding()) {
        ScreenTopBar("添加朋友", onBack)
        Row(Modifier.fillMaxWidth().background(Color.White)) {
            // Tab indexes follow the list order, 0 for 找人 and 1 for 找群, matching the checks on tab
            // elsewhere in the screen.
            listOf("找人", "找群").forEachIndexed { i, label ->
                Column(Modifier.weight(1f).clickable { tab = i }.padding(top = 10.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(label, color = if (tab == i) brandBlue else textSecondary, fontSize = 15.sp,
                        fontWeight = if (tab == i) FontWeight.SemiBold else FontWeight.Normal)
                    Spacer(Modifier.height(8.dp))
                    // The underline is always laid out and only its color changes, so the labels
                    // do not shift when the selection moves.
                    Box(Modifier.width(28.dp).height(2.dp).background(if (tab == i) brandBlue else Color.Transparent))
                }
            }
        }
        Row(Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
            // An edit longer than 30 characters is dropped whole rather than cut, so pasting 31
            // characters leaves the query unchanged.
            InputBox(query, { if (it.length <= 30) query = it }, if (tab == 0) "椰屿号 / 昵称" else "群号", Modifier.weight(1f))
            Spacer(Modifier.width(10.dp))
            // The button is not disabled while busy; this busy check is what stops a second search
            // from starting.
            PillButton(if (busy) "搜索中" else "搜索") { if (!busy) search() }
        }
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            Spacer(Modifier.height(10.dp))
            if (tab == 0) {
                users?.let { list ->
                    if (list.isEmpty()) Text("没有找到相关用户", color = textHint, fontSize = 14.sp, modifier = Modifier.padding(24.dp))
                    // Tapping 添加 on a row opens the request card for that user. It also resets the
                    // message to 我是 plus the current nickname, replacing any text typed for an
                    // earlier user.
                    list.forEach { u ->
                        UserResultRow(u) { applyTo = u; message = "我是${AccountStore.nickname}" }
                        // The divider starts at 72dp, which is 16dp of row padding plus the 44dp
                        // avatar plus the 12dp gap, so it lines up with the name text.
                        DividerLine(Modifier.padding(start = 72.dp))
                    }
                }
                applyTo?.let { u ->
                    Column(Modifier.padding(16.dp).fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.White).padding(16.dp)) {
                        Text("发送好友申请给 ${u.displayName}", color = textPrimary, fontSize = 15.sp)
                        Spacer(Modifier.height(10.dp))
                        // A message over 50 characters is rejected whole; the text is trimmed only
                        // when it is sent.
                        InputBox(message, { if (it.length <= 50) message = it }, "验证消息")
                        Spacer(Modifier.height(12.dp))
                        PrimaryButton(text = "发送", enabled = !busy, onClick = {
                            busy = true
                            FriendStore.apply(u.id, message.trim()) { needVerify, cid, err ->
                                busy = false
                                // Branch order matters. An error wins first. A conversation opens
                                // only when no verification is needed and cid is positive. Every
                                // other result, for example needVerify false with cid 0, falls
                                // through to the sent toast.
                                when {
                                    err != null -> showToast(ctx, err)
                                    // 对方无需验证：已成为好友，直接进入聊天
                                    !needVerify && cid != null && cid > 0 -> { applyTo = null; onOpenConversation(cid) }
                                    else -> { applyTo = null; showToast(ctx, "已发送好友申请") }
                                }
                            }
                        })
                    }
                }
            } else {
                group?.let { p -> GroupPreviewCard(p, busy) {
                    busy = true
                    Api.run({ ui ->
                        val (joined, cid) = ApiService.joinGroupByNo(p.groupNo)
                        // runCatching keeps a failed conversation sync away from the error
                        // handler, so a successful join is still reported. The sync runs before
                        // the ui block, so the store is refreshed before any navigation.
                        runCatching { ConversationStore.sync() }
                        ui {
                            busy = false
                            when {
                                // A positive cid opens the group chat. A join without a usable id
                                // instead marks the preview as joined through copy, which swaps
                                // the join button for 你已是群成员.
                                joined && cid > 0 -> onOpenConversation(cid)
                                joined -> { group = p.copy(isMember = true); showToast(ctx, "已加入群聊") }
                                else -> showToast(ctx, "加入失败")
                            }
                        }
                    }) { busy = false; showToast(ctx, it) }
                } }
            }
        }
    }
}

/**
 * Shows one search hit with avatar, display name and number, and picks the action at the end of
 * the row.
 */
@Composable
private fun UserResultRow(u: UserBrief, onAdd: () -> Unit) {
    Row(Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
        AccountAvatar(u.face, u.avatar, 44.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(u.displayName, color = textPrimary, fontSize = 16.sp)
            Text("椰屿号 ${u.starNo}", color = textHint, fontSize = 12.sp)
        }
        when {
            // Checks run in order: the signed-in account shows 自己, then a local friend match shows
            // 已是好友, and only otherwise does the add button appear. FriendStore.find is read each
            // time the row is composed.
            u.id == AccountStore.currentId -> Text("自己", color = textHint, fontSize = 13.sp)
            FriendStore.find(u.id) != null -> Text("已是好友", color = textHint, fontSize = 13.sp)
            else -> PillButton("添加", onClick = onAdd)
        }
    }
}

/** 群预览：群名、群号、人数、群主和公告；未加入时可加入。 */
@Composable
private fun GroupPreviewCard(p: ApiService.GroupPreview, busy: Boolean, onJoin: () -> Unit) {
    Column(Modifier.padding(16.dp).fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color.White).padding(16.dp)) {
        Text(p.name, color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
        Spacer(Modifier.height(4.dp))
        Text("群号 ${p.groupNo} · ${p.memberCount} 人", color = textSecondary, fontSize = 13.sp)
        // Owner and notice lines are skipped when blank, so a group without them shows only name,
        // number and member count.
        if (p.ownerName.isNotBlank()) Text("群主 ${p.ownerName}", color = textSecondary, fontSize = 13.sp)
        if (p.notice.isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            Text("群公告：${p.notice}", color = textPrimary, fontSize = 14.sp)
        }
        Spacer(Modifier.height(14.dp))
        // Members see a note instead of the button. The button is disabled while busy, so a second
        // join cannot start from the card.
        if (p.isMember) Text("你已是群成员", color = textHint, fontSize = 14.sp)
        else PrimaryButton(text = "加入群聊", enabled = !busy, onClick = onJoin)
    }
}

/** 小号胶囊按钮：列表行尾的「添加」「接受」「移出」等。 */
@Composable
internal fun PillButton(text: String, danger: Boolean = false, onClick: () -> Unit) {
    // Clipping comes before the background so the color takes the 14dp rounded shape. clickable
    // comes before padding, so the padded area can be tapped too. There is no enabled flag, so
    // callers guard repeat taps themselves.
    Text(text, color = Color.White, fontSize = 13.sp,
        modifier = Modifier.clip(RoundedCornerShape(14.dp)).background(if (danger) dangerRed else brandBlue)
            .clickable { onClick() }.padding(horizontal = 14.dp, vertical = 6.dp))
}
