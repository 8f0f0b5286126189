/*
 * Circular avatar composables. Avatar draws an emoji on a tinted disc. AccountAvatar resolves an
 * image address through Api.mediaUrl and ImageLoader, and falls back to Avatar until a bitmap
 * exists.
 */
package com.ralvero.yeyu.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvero.yeyu.data.Api
import com.ralvero.yeyu.ui.theme.bgBrandTint

/** emoji 头像：浅蓝圆底居中 emoji，字号默认取直径的 45%。 */
@Composable
fun Avatar(emoji: String, size: Dp, fontSize: TextUnit = (size.value * 0.45f).sp) {
    // Clipping comes before the background so the tint fills only the circle; with the default
    // size, a 40dp avatar gets 18sp text.
    Box(Modifier.size(size).clip(CircleShape).background(bgBrandTint), contentAlignment = Alignment.Center) {
        Text(emoji, fontSize = fontSize)
    }
}

/** 账号头像：有图片地址时显示圆形图片，没有或加载出来之前显示 emoji 头像。 */
@Composable
fun AccountAvatar(emoji: String, url: String, size: Dp, fontSize: TextUnit = (size.value * 0.45f).sp) {
    val ctx = LocalContext.current
    // A null result means there is no image, so nothing is loaded and the emoji is shown.
    val full = Api.mediaUrl(url)
    // Starting from the in-memory original, when cached, shows a known image on the first frame
    // with no emoji flash; because the state is keyed on full, it restarts when the address
    // changes.
    val bmp by produceState(full?.let { ImageLoader.cachedFull(it) }, full) {
        // Avatars under 160dp ask for the thumbnail, e.g. a 48dp list avatar; any failure leaves
        // the value null and the emoji stays.
        if (value == null && full != null) value = runCatching { ImageLoader.load(ctx, full, size < 160.dp) }.getOrNull()
    }
    val b = bmp
    if (b == null) Avatar(emoji, size, fontSize)
    else Image(b.asImageBitmap(), contentDescription = null, modifier = Modifier.size(size).clip(CircleShape), contentScale = ContentScale.Crop)
}
