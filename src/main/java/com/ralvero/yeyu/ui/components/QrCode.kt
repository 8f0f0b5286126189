/*
 * Draws content as a QR code on a white, rounded square of the given size, with 6 dp of padding
 * inside the edge.
 */
package com.ralvero.yeyu.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

@Composable
fun QrImage(content: String, size: Dp = 196.dp) {
    // The bitmap is rebuilt only when content or size changes.
    val bitmap = remember(content, size) { QrUtil.bitmap(content) }
    Box(
        modifier = Modifier
            .size(size)
            .clip(RoundedCornerShape(6.dp))
            .background(Color.White)
            .padding(6.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        // A null bitmap leaves only the blank white square.
        if (bitmap != null) {
            // FilterQuality.None scales the bitmap without smoothing, so the QR modules keep hard
            // edges instead of blurring.
            Image(
                bitmap = bitmap,
                contentDescription = "二维码",
                modifier = Modifier.size(size),
                filterQuality = FilterQuality.None,
            )
        }
    }
}
