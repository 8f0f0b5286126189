/*
 * Builds the chat tab from ConversationStore: a title bar whose add button opens an action sheet,
 * a network banner chosen by NetState, a fixed news entry, then one row per conversation with
 * pinned ones first. Two independent states drive two bottom sheets: menu for the add actions and
 * actionConv for the per-conversation actions. ChatListItem receives actionConv, and whenever it
 * holds a conversation the second sheet is shown for it; each of that sheet's actions clears it
 * first so the sheet closes.
 */
package com.ralvero.yeyu.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvero.yeyu.R
import com.ralvero.yeyu.data.Api
import com.ralvero.yeyu.data.Conversation
import com.ralvero.yeyu.data.ConversationStore
import com.ralvero.yeyu.data.NetState
import com.ralvero.yeyu.ui.components.AccountAvatar
import com.ralvero.yeyu.ui.components.BottomSheet
import com.ralvero.yeyu.ui.components.DividerLine
import com.ralvero.yeyu.ui.components.GroupAvatar
import com.ralvero.yeyu.ui.components.SheetHandle
import com.ralvero.yeyu.ui.components.showToast
import com.ralvero.yeyu.ui.theme.bgBrandTint
import com.ralvero.yeyu.ui.theme.bgLight
import com.ralvero.yeyu.ui.theme.brandBlue
import com.ralvero.yeyu.ui.theme.dangerRed
import com.ralvero.yeyu.ui.theme.textHint
import com.ralvero.yeyu.ui.theme.textPrimary
import com.ralvero.yeyu.ui.theme.textSecondary

/** 聊天 Tab：网络横幅、快讯入口、会话列表（置顶在前）；长按置顶 / 免打扰 / 删除。 */
@Composable
fun ChatListScreen(
    onConversationClick: (Long) -> Unit,
    onAddFriend: () -> Unit,
    onScanFriend: () -> Unit,
    onAddFriendTab: () -> Unit,
    onNewsList: () -> Unit,
) {
    val ctx = LocalContext.current
    // Holds the conversation the action sheet is open for, or null when it is closed; the sheet's
    // labels and toggles use the pinned and muted flags of the object stored here.
    val actionConv = remember { mutableStateOf<Conversation?>(null) }
    val menu = remember { mutableStateOf(false) }
    // Runs once when the tab enters composition, and only if Api.loggedIn is true at that moment.
    LaunchedEffect(Unit) { if (Api.loggedIn) ConversationStore.resyncAll() }
    // 置顶在前，其余保持服务器顺序
    val list = ConversationStore.conversations().sortedByDescending { it.pinned }
    Column(Modifier.fillMaxSize().background(Color.White).windowInsetsPadding(WindowInsets.statusBars)) {
        Row(Modifier.fillMaxWidth().height(52.dp).padding(start = 16.dp, end = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("聊天", color = textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
            // The clip comes before clickable so the press ripple is confined to the 40dp circle.
            Box(Modifier.size(40.dp).clip(CircleShape).clickable { menu.value = true }, contentAlignment = Alignment.Center) {
                Icon(painterResource(R.drawable.ic_add_filled), contentDescription = "更多", tint = textPrimary)
            }
        }
        // 0=正常 1=长连接未连上 2=设备断网
        val banner = when (NetState.chatBannerState()) { 2 -> NetState.barText; 1 -> "连接中…"; else -> null }
        if (banner != null) {
            Text(banner, color = dangerRed, fontSize = 13.sp,
                modifier = Modifier.fillMaxWidth().background(Color(0xFFFFECEB)).padding(horizontal = 16.dp, vertical = 8.dp))
        }
        LazyColumn(Modifier.fillMaxSize()) {
            // The news row's key is the String news while conversation keys are their ids, so the
            // two can never collide.
            item(key = "news") {
                Row(Modifier.fillMaxWidth().clickable { onNewsList() }.padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.size(48.dp).clip(RoundedCornerShape(12.dp)).background(bgBrandTint), contentAlignment = Alignment.Center) {
                        Text("📰", fontSize = 22.sp)
                    }
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text("快讯", color = textPrimary, fontSize = 16.sp)
                        Text("椰数圈子 · 新鲜事早知道", color = textSecondary, fontSize = 13.sp, maxLines = 1)
                    }
                }
                // 76dp is the 16dp padding plus the 48dp icon plus the 12dp spacer, lining the
                // divider up with the text.
                DividerLine(Modifier.padding(start = 76.dp))
            }
            // The empty hint is added after the news row, which stays visible even with no
            // conversations.
            if (list.isEmpty()) {
                item(key = "empty") { Text("暂无会话", color = textHint, fontSize = 14.sp, modifier = Modifier.padding(24.dp)) }
            }
            // ChatListItem returns a function that draws the row for a given item scope and index;
            // it is given the sorted list, the open callback and actionConv.
            val row = ChatListItem(list, { onConversationClick(it.id) }, actionConv)
            // Items are keyed by conversation id, so rows keep their state when pinning reorders
            // the list.
            items(list.size, key = { list[it].id }) { row(this, it) }
        }
    }
    if (menu.value) {
        BottomSheet(onDismiss = { menu.value = false }) {
            SheetHandle()
            // Each entry closes the sheet before running its navigation callback.
            listOf("添加朋友" to onAddFriend, "扫一扫" to onScanFriend, "加入群聊" to onAddFriendTab).forEach { (label, go) ->
                SheetAction(label) { menu.value = false; go() }
            }
        }
    }
    actionConv.value?.let { c ->
        BottomSheet(onDismiss = { actionConv.value = null }) {
            SheetHandle()
            // Each toggle sends the inverse of the stored flag, e.g. a pinned c sends
            // setPinned(c.id, false).
            SheetAction(if (c.pinned) "取消置顶" else "置顶聊天") { actionConv.value = null; ConversationStore.setPinned(c.id, !c.pinned) }
            SheetAction(if (c.muted) "取消免打扰" else "消息免打扰") { actionConv.value = null; ConversationStore.setMuted(c.id, !c.muted) }
            SheetAction("删除聊天", dangerRed) {
                actionConv.value = null
                // Only a non-blank error text is toasted; a blank one passes silently.
                ConversationStore.removeConversation(c.id) { err -> if (err.isNotBlank()) showToast(ctx, err) }
            }
        }
    }
}

/** 底部操作菜单的一行文字按钮 */
@Composable
internal fun SheetAction(text: String, color: Color = textPrimary, onClick: () -> Unit) {
    // Padding is applied after clickable, so the padded area is part of the tap target across the
    // full width.
    Text(text, color = color, fontSize = 16.sp,
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 24.dp, vertical = 14.dp))
}

/** 会话列表的一行：头像、标题、末条预览、时间、未读（免打扰时为灰点）。 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun ConversationRow(c: Conversation, onOpen: () -> Unit, onLongPress: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().background(if (c.pinned) bgLight else Color.White)
            .combinedClickable(onClick = onOpen, onLongClick = onLongPress)
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box {
            if (c.group) GroupAvatar(c.targetId, c.emoji, size = 48.dp) else AccountAvatar(c.emoji, c.avatar, 48.dp)
            // No badge is drawn at all when unread is zero or negative.
            if (c.unread > 0) {
                val badge = Modifier.align(Alignment.TopEnd)
                // A muted chat shows only a 10dp red dot; otherwise the count is capped, so 7
                // shows 7 and 150 shows 99+.
                if (c.muted) Box(badge.size(10.dp).clip(CircleShape).background(dangerRed))
                else Text(if (c.unread > 99) "99+" else "${c.unread}", color = Color.White, fontSize = 10.sp,
                    modifier = badge.background(dangerRed, RoundedCornerShape(8.dp)).padding(horizontal = 5.dp))
            }
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // weight(1f) lets the title take the space left after the time, ellipsizing it
                // rather than pushing the time off.
                Text(c.title, color = textPrimary, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                Text(c.lastMsgAt, color = textHint, fontSize = 11.sp)
            }
            Spacer(Modifier.height(4.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(c.lastMessage, color = textSecondary, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
                // The mute icon and the 置顶 tag are independent, so a pinned muted chat shows both.
                if (c.muted) Icon(painterResource(R.drawable.ic_volume_off), contentDescription = "免打扰", tint = textHint, modifier = Modifier.size(14.dp))
                if (c.pinned) Text("置顶", color = brandBlue, fontSize = 10.sp, modifier = Modifier.padding(start = 4.dp))
            }
        }
    }
}
