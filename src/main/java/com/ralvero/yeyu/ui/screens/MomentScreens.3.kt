package com.ralvero.yeyu.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvero.yeyu.data.Moment
import com.ralvero.yeyu.ui.components.AccountAvatar
import com.ralvero.yeyu.ui.theme.brandBlue
import com.ralvero.yeyu.ui.theme.cardGray
import com.ralvero.yeyu.ui.theme.textHint
import com.ralvero.yeyu.ui.theme.textPrimary
import com.ralvero.yeyu.ui.theme.textSecondary

// Draws one moment with its author, text, media, actions, likes and comments.
@Composable
fun MomentCard(
    moment: Moment,
    onOpen: () -> Unit,
    onLike: () -> Unit,
    onComment: (Long?) -> Unit,
    onOpenUser: (Long?) -> Unit
) {
    // Padding comes after clickable so the tap target and ripple cover the whole card, padding
    // included.
    Column(
        modifier = Modifier.fillMaxWidth().background(Color.White).clickable(onClick = onOpen).padding(14.dp)
    ) {
        Row(verticalAlignment = Alignment.Top) {
            // A missing user falls back to a default emoji and an empty avatar string.
            AccountAvatar(moment.user?.emoji ?: "🙂", moment.user?.avatar.orEmpty(), size = 40.dp)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(moment.user?.nickname ?: "未知用户", color = brandBlue, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                // The privacy label shows only on the viewer's own moments; visibility 1 reads as
                // private and any other value as public.
                if (moment.mine) Text(if (moment.visibility == 1) "🔒 仅自己可见" else "公开", color = textHint, fontSize = 11.sp)
            }
            Text(moment.createdAt, color = textHint, fontSize = 11.sp)
        }
        if (moment.content.isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            Text(moment.content, color = textPrimary, fontSize = 15.sp, lineHeight = 22.sp, maxLines = 6, overflow = TextOverflow.Ellipsis)
        }
        if (moment.location.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            Text("📍 ${moment.location}", color = textSecondary, fontSize = 12.sp)
        }
        if (moment.media.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            MediaGrid(moment.media.map { it.url })
        }
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // This weighted spacer pushes both chips to the right edge.
            Spacer(Modifier.weight(1f))
            ActionChip(if (moment.liked) "❤️ ${moment.likeCount}" else "🤍 ${moment.likeCount}", moment.liked, onLike)
            Spacer(Modifier.width(8.dp))
            // Passes null, which sets this apart from tapping a listed comment.
            ActionChip("💬 ${moment.commentCount}", false, { onComment(null) })
        }
        // Likes and the first five comments, shown only when there is something to show
        if (moment.likes.isNotEmpty() || moment.comments.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(cardGray).padding(10.dp)) {
                Column {
                    if (moment.likes.isNotEmpty()) {
                        // Every liker is listed, with no cap like the one on comments.
                        val names = moment.likes.joinToString("、") { it.nickname }
                        Text("❤️ $names", color = brandBlue, fontSize = 13.sp)
                    }
                    moment.comments.take(5).forEach { comment ->
                        Spacer(Modifier.height(3.dp))
                        // Passes the tapped comment's id, so the comment handler knows which
                        // comment was chosen; the chip above passes null instead.
                        CommentLine(comment) { onComment(comment.id) }
                    }
                    // Shown only when take(5) hid some comments; the count is the full list size,
                    // not five.
                    if (moment.comments.size > 5) Text("共 ${moment.comments.size} 条评论，点击查看", color = brandBlue, fontSize = 12.sp)
                }
            }
        }
    }
}
