package com.ralvero.yeyu.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvero.yeyu.ui.components.AccountAvatar
import com.ralvero.yeyu.ui.theme.brandBlue

// Profile header card: avatar, name, handle line (with post count when it is the own profile)
// and, for the own profile, a button to write a new post.
@Composable private fun HeaderCard(
    emoji: String, avatarRef: String, name: String, handle: String,
    postCount: Int, isOwn: Boolean, onEdit: () -> Unit,
)
{
    // Padding is applied before height and clip, so the 12dp/6dp margins stay outside the rounded
    // gradient card.
    Box(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp)
        .height(176.dp).clip(RoundedCornerShape(18.dp))
        .background(Brush.verticalGradient(listOf(brandBlue, Color(0xFF4F46E5)))))
    {
        Row(Modifier.align(Alignment.BottomStart).padding(16.dp),
            horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Bottom)
        {
            // Blank or whitespace-only emoji falls back to 🙂, so the avatar never renders empty.
            AccountAvatar(emoji.ifBlank { "🙂" }, avatarRef, 58.dp)
            Spacer(Modifier.width(10.dp))
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                Text(name, color = Color.White, fontSize = 19.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(4.dp))
                // The post count appears only on the own profile. Other profiles show just the
                // handle.
                Text(if (isOwn) "椰屿号 $handle · 已发布 $postCount 条" else "椰屿号 $handle",
                    color = Color(0xCCFFFFFF), fontSize = 12.sp)
            }
        }
        // The edit button sits top-end while the identity row sits bottom-start, so the two never
        // overlap in the 176dp card.
        if (isOwn) {
            // Clickable comes after clip and background but before the inner padding, so the
            // ripple stays inside the rounded pill and the whole padded pill is the tap target.
            // The outer 12dp padding sits outside that area.
            Box(Modifier.align(Alignment.TopEnd).padding(12.dp)
                .clip(RoundedCornerShape(14.dp)).background(Color(0x33FFFFFF))
                .clickable(onClick = onEdit).padding(horizontal = 12.dp, vertical = 6.dp))
            {
                Text("✏️ 发一条", color = Color.White, fontSize = 12.sp)
            }
        }
    }
}
