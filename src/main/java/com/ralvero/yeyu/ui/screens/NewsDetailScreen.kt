package com.ralvero.yeyu.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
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
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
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
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvero.yeyu.data.Api
import com.ralvero.yeyu.data.PlanetStore
import com.ralvero.yeyu.data.Post
import com.ralvero.yeyu.ui.components.AccountAvatar
import com.ralvero.yeyu.ui.components.AspectImage
import com.ralvero.yeyu.ui.components.DividerLine
import com.ralvero.yeyu.ui.components.PrimaryButton
import com.ralvero.yeyu.ui.components.ScreenTopBar
import com.ralvero.yeyu.ui.components.showToast
import com.ralvero.yeyu.ui.theme.bgLight
import com.ralvero.yeyu.ui.theme.brandBlue
import com.ralvero.yeyu.ui.theme.cardGray
import com.ralvero.yeyu.ui.theme.textHint
import com.ralvero.yeyu.ui.theme.textPrimary
import com.ralvero.yeyu.ui.theme.textSecondary

/** 快讯详情：正文、点赞、评论、收藏、转发到会话、举报 */
@Composable
fun NewsDetailScreen(postId: Long, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val post = remember { mutableStateOf<Post?>(null) }
    val notFound = remember { mutableStateOf(false) }
    LaunchedEffect(postId) {
        PlanetStore.detail(postId) { p, err -> if (err != null) showToast(ctx, err) else reloadPost(p, notFound, post) }
    }
    Column(Modifier.fillMaxSize().background(bgLight).windowInsetsPadding(WindowInsets.statusBars).imePadding()) {
        ScreenTopBar("快讯", onBack)
        val p = post.value
        if (p == null) {
            Text(if (notFound.value) "内容不存在或已删除" else "加载中…", color = textHint, fontSize = 14.sp,
                modifier = Modifier.padding(24.dp))
        } else NewsDetailBody(p, post)
    }
}

@Composable
private fun ColumnScope.NewsDetailBody(p: Post, post: MutableState<Post?>) {
    val ctx = LocalContext.current
    // A like replaces only this copy; a fresh load of the post (after a comment) starts it again.
    val postState = remember(p) { mutableStateOf(p) }
    val collected = remember { mutableStateOf(false) }
    var draft by remember { mutableStateOf("") }
    var forwarding by remember { mutableStateOf(false) }
    var reporting by remember { mutableStateOf(false) }
    val cur = postState.value
    Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
        Column(Modifier.fillMaxWidth().background(Color.White).padding(16.dp)) {
            Text(cur.title, color = textPrimary, fontSize = 20.sp, fontWeight = FontWeight.Bold, lineHeight = 28.sp)
            Spacer(Modifier.height(6.dp))
            Text("${cur.author?.displayName ?: "椰数"} · ${cur.publishedAt.replace('T', ' ').take(16)}", color = textHint, fontSize = 12.sp)
            Spacer(Modifier.height(12.dp))
            Text(cur.content, color = textPrimary, fontSize = 16.sp, lineHeight = 26.sp)
            cur.media.filter { it.type != "video" }.forEach { m ->
                Spacer(Modifier.height(10.dp))
                AspectImage(Api.mediaUrl(m.url) ?: m.url, Modifier.fillMaxWidth())
            }
            Spacer(Modifier.height(14.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                if (PlanetStore.likeEnabled) DetailAction("♡ ${cur.likeCount}", cur.liked) {
                    Api.run({ ui -> toggleLikeAndApply(cur, postState, ui) }) { showToast(ctx, it) }
                }
                DetailAction(if (collected.value) "已收藏" else "收藏", collected.value) {
                    if (!collected.value) Api.run({ ui -> collectPostAndNotify(cur, ctx, collected, ui) }) { showToast(ctx, it) }
                }
                DetailAction("转发", false) { forwarding = true }
                DetailAction("举报", false) { reporting = true }
            }
        }
        Spacer(Modifier.height(8.dp))
        Column(Modifier.fillMaxWidth().background(Color.White).padding(16.dp)) {
            Text("评论 ${cur.commentCount}", color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            if (cur.comments.isEmpty()) Text("还没有评论，来抢沙发", color = textHint, fontSize = 13.sp, modifier = Modifier.padding(top = 8.dp))
            cur.comments.forEach { c ->
                Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.Top) {
                    AccountAvatar(c.user?.face ?: "🙂", c.user?.avatar ?: "", 34.dp)
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text(c.user?.displayName ?: "用户", color = brandBlue, fontSize = 13.sp)
                        Text(c.content, color = textPrimary, fontSize = 14.sp)
                    }
                }
                DividerLine()
            }
        }
    }
    Row(Modifier.fillMaxWidth().background(Color.White).padding(10.dp), verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.weight(1f).clip(RoundedCornerShape(18.dp)).background(cardGray).padding(horizontal = 12.dp)) {
            if (draft.isBlank()) Text("写评论…", color = textHint, fontSize = 14.sp, modifier = Modifier.padding(vertical = 9.dp))
            BasicTextField(value = draft, onValueChange = { draft = it }, textStyle = TextStyle(color = textPrimary, fontSize = 14.sp),
                modifier = Modifier.fillMaxWidth().padding(vertical = 9.dp))
        }
        Spacer(Modifier.width(8.dp))
        PrimaryButton("发送", draft.isNotBlank(), Modifier.width(70.dp)) {
            PlanetStore.comment(cur.id, draft.trim()) { _, err ->
                if (err != null) showToast(ctx, err)
                else {
                    draft = ""
                    // Loads the post again so the new comment shows with the server's count.
                    PlanetStore.detail(cur.id) { fresh, e -> if (e == null) applyFreshPost(fresh, post) }
                }
            }
        }
    }
    if (forwarding) ForwardSheet(onDismiss = { forwarding = false }) { ids ->
        forwarding = false
        Api.run({ ui -> forwardAndNotify(cur.id, ids, ui); ui { showToast(ctx, "已转发") } }) { showToast(ctx, it) }
    }
    // ComplaintSheet reports "" when dismissed, which sends nothing.
    if (reporting) ComplaintSheet("快讯「${cur.title}」") { reason ->
        reporting = false
        if (reason.isNotBlank()) Api.run({ ui -> reportPost(cur.id, reason, ui); ui { showToast(ctx, "举报已提交") } }) { showToast(ctx, it) }
    }
}

/** 详情页操作按钮（点赞 / 收藏 / 转发 / 举报） */
@Composable
private fun DetailAction(label: String, on: Boolean, onClick: () -> Unit) {
    Text(label, color = if (on) brandBlue else textSecondary, fontSize = 13.sp,
        modifier = Modifier.clip(RoundedCornerShape(16.dp)).background(cardGray).clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 6.dp))
}
