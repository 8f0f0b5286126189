package com.ralvero.yeyu.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import com.ralvero.yeyu.data.Api
import com.ralvero.yeyu.ui.components.NetImage
import com.ralvero.yeyu.ui.theme.cardGray

// Lays out a grid of up to nine media thumbnails, choosing the column count from the
// number of urls, and reports taps on a thumbnail by its index.
@Composable
fun MediaGrid(urls: List<String>, onClick: ((Int) -> Unit)? = null) {
    // Urls past the ninth are never shown, so reported indices stay within 0..8.
    val list = urls.take(9)
    val n = list.size
    // One url gets one column, two or four get two (four form a 2x2 square), any other count gets
    // three. An empty list gives no rows.
    val cols = when { n == 1 -> 1; n == 2 || n == 4 -> 2; else -> 3 }
    val width = if (cols == 1) 190.dp else 255.dp
    Column(
        modifier = Modifier.width(width),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        list.chunked(cols).forEachIndexed { r, row ->
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                row.forEachIndexed { c, url ->
                    val idx = r * cols + c
                    Box(
                        Modifier.weight(1f).aspectRatio(1f).clip(RoundedCornerShape(6.dp))
                            .background(cardGray).clickable { onClick?.invoke(idx) },
                        contentAlignment = Alignment.TopStart,
                    ) { NetImage(Api.mediaUrl(url) ?: url, Modifier.fillMaxSize(), 6.dp, "🖼") }
                }
                // Pad short last rows so cells keep the same width
                repeat(cols - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}
