package com.ralvero.yeyu.ui.components

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp

import com.ralvero.yeyu.ui.theme.brandBlue

/**
 * 统一的小图标：浅蓝圆角底 + 着色矢量图标。
 */
@Composable
fun RowIcon(
    @DrawableRes iconRes: Int,
    tint: Color = brandBlue
) {
    // 30dp tile with 9dp corners and a fixed light-blue fill. The fill does not follow tint or the
    // theme.
    Box(
        modifier = Modifier
            .size(30.dp)
            .clip(RoundedCornerShape(9.dp))
            .background(Color(0xFFEAF1FD)),
        contentAlignment = Alignment.Center
    ) {
        // contentDescription is null, so screen readers skip the icon. The surrounding row's text
        // must carry the meaning.
        Icon(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = tint
        )
    }
}
