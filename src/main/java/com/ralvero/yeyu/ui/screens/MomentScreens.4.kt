package com.ralvero.yeyu.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvero.yeyu.data.MomentComment
import com.ralvero.yeyu.ui.theme.cardGray
import com.ralvero.yeyu.ui.theme.dangerRed
import com.ralvero.yeyu.ui.theme.textPrimary
import com.ralvero.yeyu.ui.theme.textSecondary

// Passes the comment author's id (or null when there is no author) to the user click handler.
private fun commentUserClick(onUserClick: (Long?) -> Unit, comment: MomentComment) {
    onUserClick(comment.user?.id)
}

@Composable
fun CommentLine(
    c: MomentComment,
    onClick: () -> Unit
) {
    // "author 回复 target：content", with a default author name when the user is missing
    val authorName = c.user?.nickname ?: "用户"
    // The reply segment is added only when there is a reply target. A plain comment reads
    // "author：content".
    val replyPart = if (c.replyTo != null) " 回复 ${c.replyTo?.nickname}" else ""
    val contentText = "$authorName$replyPart：${c.content}"

    Text(
        text = contentText,
        color = textPrimary,
        fontSize = 13.sp,
        modifier = Modifier.clickable { onClick() }
    )
}

@Composable
private fun ActionChip(label: String, danger: Boolean, onClick: () -> Unit) {
    // Clip comes before background and clickable so the fill and press ripple keep the rounded
    // corners. Padding comes after clickable so the padded area also takes taps.
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(if (danger) Color(0xFFEAF1FE) else cardGray)
            .clickable { onClick() }
            .padding(horizontal = 10.dp, vertical = 4.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Text(
            text = label,
            color = if (danger) dangerRed else textSecondary,
            fontSize = 12.sp
        )
    }
}
