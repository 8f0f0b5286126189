package com.ralvero.yeyu.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvero.yeyu.data.AccountStore
import com.ralvero.yeyu.data.Api
import com.ralvero.yeyu.data.MomentStore
import com.ralvero.yeyu.ui.components.AccountAvatar
import com.ralvero.yeyu.ui.components.ChoiceDialog
import com.ralvero.yeyu.ui.components.DividerLine
import com.ralvero.yeyu.ui.components.NetImage
import com.ralvero.yeyu.ui.components.PrimaryButton
import com.ralvero.yeyu.ui.components.ScreenTopBar
import com.ralvero.yeyu.ui.components.showToast
import com.ralvero.yeyu.ui.theme.bgLight
import com.ralvero.yeyu.ui.theme.brandBlue
import com.ralvero.yeyu.ui.theme.cardGray
import com.ralvero.yeyu.ui.theme.dangerRed
import com.ralvero.yeyu.ui.theme.textHint
import com.ralvero.yeyu.ui.theme.textPrimary
import com.ralvero.yeyu.ui.theme.textSecondary

@Composable
fun MomentDetailScreen(momentId: Long, onBack: () -> Unit, onOpenUser: (Long) -> Unit) {
    val ctx = LocalContext.current
    val me = AccountStore.current
    val m = MomentStore.moments.firstOrNull { it.id == momentId }
    var draft by remember { mutableStateOf("") }
    // The first value is the reply target's user id passed to addComment and may be null. The
    // second is the name shown in the hint.
    var replyTo by remember { mutableStateOf<Pair<Long?, String>?>(null) }
    var showMenu by remember { mutableStateOf(false) }
    var confirmDel by remember { mutableStateOf(false) }
    var preview by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(momentId) {
        // Runs once per momentId and sees m as it was at first composition. When the moment is not
        // in the store yet, this loads the owner's moments and ignores the result; the screen
        // recomposes once the store fills.
        if (m == null) MomentStore.open(MomentStore.owner) { }
        // 「回复某条评论」：进详情后自动标好回谁
        PendingComment.takeIf { it.momentId == momentId }?.let {
            // Clears the pending target before using it, so coming back to this screen does not
            // set the reply target again.
            PendingComment.momentId = null
            val rid = PendingComment.target
            PendingComment.target = null
            if (rid != null) {
                // Only comments already in the store are searched. If none has an author with id
                // rid, no reply target is set and the pending target is still cleared.
                val c = MomentStore.moments.firstOrNull { it.id == momentId }
                    ?.comments?.firstOrNull { u -> u.user?.id == rid }
                c?.user?.let { replyTo = Pair(it.id, it.nickname) }
            }
        }
    }
    Column(Modifier.fillMaxSize().background(bgLight).windowInsetsPadding(WindowInsets.statusBars).imePadding()) {
        ScreenTopBar("详情", onBack) {
            if (m != null && m.mine) {
                Box(Modifier.size(34.dp).clip(CircleShape).background(cardGray).clickable { showMenu = true },
                    contentAlignment = Alignment.Center) { Text("⋯", color = textPrimary, fontSize = 18.sp) }
                Spacer(Modifier.width(8.dp))
            }
        }
        if (m == null) {
            Box(Modifier.fillMaxWidth().padding(top = 80.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(Modifier.size(26.dp), color = brandBlue)
            }
            // Leaves only this Column. The dialogs and the preview below are still composed, which
            // is why each of them checks m again.
            return@Column
        }
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            Column(Modifier.fillMaxWidth().background(Color.White).padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    AccountAvatar(m.user?.emoji ?: "🙂", m.user?.avatar ?: "", 44.dp)
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text(m.user?.nickname ?: "未知用户", color = brandBlue, fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold)
                        // A visibility of 1 means only the author can see it, and only the author
                        // sees this label.
                        Text(m.createdAt + if (m.mine && m.visibility == 1) " · 仅自己可见" else "",
                            color = textHint, fontSize = 11.sp)
                    }
                }
                if (m.content.isNotBlank()) { Spacer(Modifier.height(12.dp)); Text(m.content, color = textPrimary, fontSize = 16.sp, lineHeight = 24.sp) }
                if (!m.location.isNullOrBlank()) {
                    Spacer(Modifier.height(8.dp))
                    Text("📍 ${m.location}", color = textSecondary, fontSize = 12.sp)
                }
                if (m.media.isNotEmpty()) {
                    Spacer(Modifier.height(10.dp))
                    // The grid reports the tapped index, which is mapped back to m.media.
                    // getOrNull leaves preview unchanged if the index is out of range.
                    MediaGrid(m.media.map { it.url }) { preview = m.media.getOrNull(it)?.url }
                }
                Spacer(Modifier.height(12.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(if (m.likes.isEmpty()) "" else "❤️ " + m.likes.joinToString("、") { it.nickname },
                        color = brandBlue, fontSize = 13.sp)
                    Spacer(Modifier.weight(1f))
                    PrimaryButton("赞", modifier = Modifier.width(70.dp)) { MomentStore.toggleLike(m.id) }
                }
            }
            Spacer(Modifier.height(8.dp))
            Column(Modifier.fillMaxWidth().background(Color.White).padding(16.dp)) {
                Text("评论 ${m.comments.size}", color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(8.dp))
                if (m.comments.isEmpty()) Text("还没有评论，来抢沙发", color = textHint, fontSize = 13.sp)
                m.comments.forEach { c ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.Top) {
                        AccountAvatar(c.user?.emoji ?: "🙂", c.user?.avatar ?: "", 34.dp)
                        Spacer(Modifier.width(10.dp))
                        Column(Modifier.weight(1f)) {
                            Row {
                                Text(c.user?.nickname ?: "用户", color = brandBlue, fontSize = 13.sp)
                                Spacer(Modifier.width(8.dp))
                                Text(c.createdAt, color = textHint, fontSize = 11.sp)
                            }
                            Spacer(Modifier.height(3.dp))
                            Text(buildString {
                                c.replyTo?.let { append("回复 ${it.nickname}：") }
                                append(c.content)
                            }, color = textPrimary, fontSize = 14.sp)
                        }
                        Column(horizontalAlignment = Alignment.End) {
                            Text("回复", color = brandBlue, fontSize = 12.sp,
                                modifier = Modifier.clickable {
                                    // A comment without a user gives a null id and an empty name;
                                    // starting a reply always clears the draft.
                                    replyTo = Pair(c.user?.id, c.user?.nickname ?: "")
                                    draft = ""
                                })
                            // Shown to the comment's author and to the moment's owner.
                            if (c.user?.id == me.id || m.mine) {
                                Text("删除", color = dangerRed, fontSize = 12.sp,
                                    modifier = Modifier.padding(top = 6.dp).clickable {
                                        MomentStore.deleteComment(m.id, c.id) { e -> if (e != null) showToast(ctx, e) }
                                    })
                            }
                        }
                    }
                    DividerLine()
                }
            }
            // 输入区：回复目标 + 评论框
            Column(Modifier.fillMaxWidth().background(Color.White).padding(10.dp)) {
                if (replyTo != null) {
                    Text("回复 ${replyTo?.second}", color = textHint, fontSize = 11.sp,
                        modifier = Modifier.padding(start = 4.dp, bottom = 4.dp))
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f).clip(RoundedCornerShape(18.dp)).background(cardGray).padding(horizontal = 12.dp),
                        contentAlignment = Alignment.TopStart) {
                        // The placeholder sits under the text field in the same Box and is hidden
                        // once the draft has non-blank text.
                        if (draft.isBlank()) Text(if (replyTo != null) "回复 ${replyTo?.second}…" else "说点什么…", color = textHint, fontSize = 14.sp,
                            modifier = Modifier.padding(vertical = 9.dp))
                        // An edit that would pass 500 characters is rejected whole, so a long
                        // paste leaves the draft unchanged rather than cut short.
                        BasicTextField(value = draft, onValueChange = { if (it.length <= 500) draft = it },
                            modifier = Modifier.fillMaxWidth().padding(vertical = 9.dp),
                            textStyle = TextStyle(color = textPrimary, fontSize = 14.sp))
                    }
                    Spacer(Modifier.width(8.dp))
                    // Enabled only for non-blank text, which is sent trimmed.
                    PrimaryButton("发送", draft.isNotBlank(), Modifier.width(70.dp)) {
                        MomentStore.addComment(m.id, draft.trim(), replyTo?.first) { e ->
                            if (e != null) showToast(ctx, e)
                        }
                        // Cleared right away without waiting for the result, so a failed send
                        // shows a toast and the text is not restored.
                        draft = ""
                        replyTo = null
                    }
                }
            }
        }
    }
    if (showMenu) {
        ChoiceDialog("更多操作",
            listOf(if (m != null && m.visibility == 1) "设为全部好友可见" else "设为仅自己可见",
                "删除这条朋友圈"),
            { idx ->
                showMenu = false
                if (m != null) {
                    // 0：切换可见范围；1：确认删除
                    if (idx == 0) {
                        // Sends the opposite of the visibility read when the menu was composed.
                        MomentStore.setVisibility(m.id, if (m.visibility == 1) 0 else 1) { e ->
                            if (e != null) showToast(ctx, e)
                        }
                    } else {
                        confirmDel = true
                    }
                }
            },
            { showMenu = false })
    }
    if (confirmDel && m != null) {
        AlertDialog(onDismissRequest = { confirmDel = false },
            confirmButton = { TextButton({ confirmDel = false; MomentStore.delete(m.id) { e -> if (e != null) showToast(ctx, e) else onBack() } }) { Text("删除", color = Color.Red) } },
            dismissButton = { TextButton({ confirmDel = false }) { Text("取消") } },
            title = { Text("删除") }, text = { Text("删除后无法恢复，确定吗？") })
    }
    preview?.let {
        // Drawn after the main Column, so it covers the whole screen; any tap closes it.
        Box(Modifier.fillMaxSize().background(Color.Black).clickable { preview = null }, contentAlignment = Alignment.Center) {
            // Falls back to the raw value when Api.mediaUrl gives null.
            NetImage(Api.mediaUrl(it) ?: it, Modifier.fillMaxWidth(), 0.dp)
        }
    }
}
