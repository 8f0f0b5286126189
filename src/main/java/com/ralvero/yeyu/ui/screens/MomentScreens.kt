package com.ralvero.yeyu.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvero.yeyu.data.AccountStore
import com.ralvero.yeyu.data.MomentStore
import com.ralvero.yeyu.data.Reporter
import com.ralvero.yeyu.ui.components.PrimaryButton
import com.ralvero.yeyu.ui.components.ScreenTopBar
import com.ralvero.yeyu.ui.components.showToast
import com.ralvero.yeyu.ui.theme.bgBrandTint
import com.ralvero.yeyu.ui.theme.bgLight
import com.ralvero.yeyu.ui.theme.borderNavy
import com.ralvero.yeyu.ui.theme.brandBlue
import com.ralvero.yeyu.ui.theme.textPlaceholder
import com.ralvero.yeyu.ui.theme.textPrimary
import com.ralvero.yeyu.ui.theme.textSecondary

// ───────────── 朋友圈 + 发布 ─────────────

/** userId==0/自己 = 我的朋友圈（顶部带「发布朋友圈」入口）；其他人 = 对方的朋友圈 */
@Composable
fun MomentsScreen(
    userId: Long,
    onBack: () -> Unit,
    onOpenMoment: (Long) -> Unit,
    onPublish: () -> Unit,
    onOpenUser: (Long) -> Unit,
) {
    val context = LocalContext.current
    val me = AccountStore.current
    // A non-positive userId or the signed-in account's own id both count as "mine", so the publish
    // entry and the empty-state button appear in either case.
    val isMine = (userId <= 0L || userId == me.id)
    // All non-positive ids collapse to 0, so the effect key below stays the same for -1 and 0 and
    // does not reload.
    val targetId = if (userId <= 0L) 0L else userId

    // This reruns only when targetId changes; isMine is read from the same composition, so the two
    // stay consistent.
    LaunchedEffect(targetId) {
        Reporter.event("open_moments", mapOf("mine" to isMine))
        // The flag is raised before open() so the spinner shows while the list is empty; a
        // non-empty list from before stays visible during the reload.
        MomentStore.loading = true
        // Own moments are always requested with 0, even when the caller passed the account's own
        // id. A toast is shown only when the callback gets a non-null message.
        MomentStore.open(if (isMine) 0L else targetId) { it?.let { m -> showToast(context, m) } }
    }

    // For another user, the name comes from the first loaded moment that has a user. Before
    // loading, or with no such moment, the title is just "的朋友圈".
    val title = if (isMine) "我的朋友圈" else "${MomentStore.moments.firstOrNull { it.user != null }?.user?.nickname ?: ""}的朋友圈"

    Column(
        Modifier
            .fillMaxSize()
            .background(bgLight)
            .windowInsetsPadding(WindowInsets.statusBars),
    ) {
        ScreenTopBar(title, onBack, content = {})
        // The header always shows the signed-in account's profile and count; isMine only decides
        // whether the publish button is shown.
        HeaderCard(me.emoji, me.avatar, me.nickname, me.starNo, MomentStore.myCount, isMine, onPublish)

        when {
            MomentStore.loading && MomentStore.moments.isEmpty() -> Box(Modifier.fillMaxWidth().padding(top = 80.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(Modifier.size(26.dp), color = brandBlue)
            }
            MomentStore.moments.isEmpty() -> Column(Modifier.fillMaxWidth().padding(top = 80.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("🌠", fontSize = 40.sp); Spacer(Modifier.height(10.dp))
                Text(if (isMine) "还没有发过朋友圈" else "暂无朋友圈", color = textSecondary, fontSize = 14.sp)
                if (isMine) { Spacer(Modifier.height(14.dp)); PrimaryButton("发布第一条", modifier = Modifier.padding(horizontal = 60.dp), onClick = { onPublish() }) }
            }
            else -> LazyColumn(Modifier.weight(1f)) {
                // Items are keyed by id, so ids must be unique within MomentStore.moments.
                items(MomentStore.moments, key = { it.id }) { m ->
                    Column {
                        // A moment without a user is drawn with the signed-in account's name and
                        // avatar. Tapping its header does nothing.
                        MomentHeader(
                            m.createdAt, m.visibility,
                            m.user?.nickname ?: me.nickname,
                            m.user?.avatar?.ifEmpty { m.user.emoji } ?: me.avatar.ifEmpty { me.emoji },
                        ) { if (m.user != null) onOpenUser(m.user.id) }
                        if (m.content.isNotEmpty()) Text(m.content, color = textPrimary, fontSize = 14.sp, lineHeight = 21.sp,
                            modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 10.dp))
                        if (m.images.isNotEmpty()) PhotoGrid(m.images, Modifier.padding(start = 16.dp, end = 16.dp, bottom = 12.dp))
                        Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                            Text("📍 ${m.location.ifEmpty { "—" }}", color = textPlaceholder, fontSize = 12.sp)
                            Spacer(Modifier.weight(1f))
                            // The like pill is display-only, with no click handler; its color only
                            // reflects m.liked.
                            Box(
                                if (m.liked) Modifier.clip(RoundedCornerShape(20.dp)).background(brandBlue).padding(horizontal = 12.dp, vertical = 5.dp)
                                else Modifier.clip(RoundedCornerShape(20.dp)).background(bgBrandTint).padding(horizontal = 12.dp, vertical = 5.dp),
                                contentAlignment = Alignment.Center,
                            ) { Text("🤍 ${m.likeCount}", color = if (m.liked) Color.White else brandBlue, fontSize = 12.sp) }
                            Spacer(Modifier.width(8.dp))
                            Text("💬 ${m.commentCount}", color = brandBlue, fontSize = 13.sp,
                                modifier = Modifier.clip(RoundedCornerShape(10.dp)).clickable { onOpenMoment(m.id) }.padding(horizontal = 8.dp, vertical = 5.dp))
                        }
                        Spacer(Modifier.height(8.dp)); Box(Modifier.fillMaxWidth().height(8.dp).background(bgLight))
                    }
                }
                item { Text("— 只显示最近一段时间发布的 —", color = Color(0xFFC4C8E0), fontSize = 12.sp, modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp), textAlign = androidx.compose.ui.text.style.TextAlign.Center) }
            }
        }
    }
}

@Composable
private fun HeaderCard(emoji: String, avatar: String, nickname: String, starNo: String, myCount: Int, mine: Boolean, onPublish: () -> Unit) {
    Box(Modifier.fillMaxWidth().background(Color.White).padding(bottom = 10.dp)) {
        Box(Modifier.fillMaxWidth().height(130.dp).background(Brush.verticalGradient(listOf(Color(0xFF667EEA), Color(0xFF764BA2), Color(0xFFB0C4F5)))), contentAlignment = Alignment.CenterEnd) {
            Row(Modifier.padding(end = 14.dp, bottom = 22.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("✨", fontSize = 18.sp); Spacer(Modifier.width(6.dp)); Text("发现有趣的事…", color = Color.White.copy(alpha = 0.92f), fontSize = 14.sp)
            }
        }
        Box(Modifier.height(84.dp).padding(start = 14.dp, top = 56.dp)) { UserAvatar(avatar, emoji, 76.dp, 28.sp) }
        // The start inset is 106dp = 14dp avatar inset + 76dp avatar + 16dp gap, so the text
        // clears the avatar.
        Row(Modifier.fillMaxWidth().padding(start = 106.dp, top = 100.dp, end = 14.dp), verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f)) { StarNoText(nickname, starNo, 17.sp, 13.sp); Spacer(Modifier.height(2.dp)); Text("$myCount 条朋友圈", color = textSecondary, fontSize = 13.sp) }
            if (mine) {
                // Alpha 0xE6 is 230/255, about 90% opaque white.
                Box(Modifier.clip(RoundedCornerShape(20.dp)).background(Color(0xE6FFFFFF)).border(1.dp, borderNavy, RoundedCornerShape(20.dp))
                    .clickable(onClick = onPublish).padding(horizontal = 14.dp, vertical = 7.dp)) { Text("📷 发布朋友圈", color = textPrimary, fontSize = 12.sp) }
            }
        }
    }
}
