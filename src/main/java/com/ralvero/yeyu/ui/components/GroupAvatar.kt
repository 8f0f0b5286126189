/*
 * Builds a square group avatar by tiling up to nine member pictures into a 1×1, 2×2 or 3×3 grid.
 * GroupAvatar fingerprints the cached members, adds the pixel size to the key, and runs compose on
 * Dispatchers.Default. compose draws each cell through cellBmp, which gets pictures from
 * avatarBitmap by local decode first, then avatarCache, then HTTP. Both caches are process-wide;
 * composedCache only receives grids in which every member with an avatar address produced a
 * picture. An emoji avatar is shown while no grid is available.
 */
package com.ralvero.yeyu.ui.components

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.util.LruCache

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

import com.ralvero.yeyu.data.Api
import com.ralvero.yeyu.data.GroupMember
import com.ralvero.yeyu.data.GroupStore

import com.ralvero.yeyu.ui.theme.bgBrandTint
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** 拼接图缓存：按访问顺序淘汰，最多保留 32 张 */
private val composedCache = object : LinkedHashMap<String, ImageBitmap>(16, 0.75f, true) {
    // Because the map is built in access order, reads refresh an entry, so the 33rd insert drops
    // the least recently read grid.
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, ImageBitmap>?): Boolean = size > 32
}

/** 头像图片缓存：保留解码后的 Bitmap，避免重进页面重新下载解码 */
private val avatarCache = LruCache<String, Bitmap>(48)

/** 成员集合的稳定指纹：用户id + 头像内容哈希 + 昵称首字 */
fun groupAvatarKey(members: List<GroupMember>): String =
    members.take(9).joinToString("|") {
        "${it.user.id}#${it.user.avatar.hashCode()}#${it.user.nickname.take(1)}"
    }

/** 网格维度：1、2×2、3×3 */
private fun gridFor(n: Int): Pair<Int, Int> = when {
    // Zero or one member gives a single full-size cell.
    n <= 1 -> 1 to 1
    // Two to four members use 2×2, so three members leave one placeholder cell; five or more use
    // 3×3.
    n <= 4 -> 2 to 2
    else -> 3 to 3
}

/** 头像 Bitmap（先尝试本地解码，再查缓存，否则网络下载并缓存） */
private fun avatarBitmap(avatar: String): Bitmap? {
    // Blank addresses are rejected before any lookup, which is how empty grid cells fall through
    // to the text placeholder.
    if (avatar.isBlank()) return null
    decodeAvatar(avatar)?.let { return it }
    val fullUrl = Api.mediaUrl(avatar) ?: return null
    avatarCache.get(fullUrl)?.let { return it }
    // This is a blocking download on the caller's thread; compose only reaches it from
    // Dispatchers.Default.
    val bmp = runCatching {
        val conn = (URL(fullUrl).openConnection() as HttpURLConnection).apply {
            connectTimeout = 4000
            readTimeout = 6000
            instanceFollowRedirects = true
        }
        try {
            // Any status other than 200, a timeout or a decode error yields null.
            if (conn.responseCode != 200) null
            else conn.inputStream.use { BitmapFactory.decodeStream(it) }
        } finally { conn.disconnect() }
    }.getOrNull()
    // Only successes are stored, so a failed address is requested again on the next call.
    if (bmp != null) avatarCache.put(fullUrl, bmp)
    return bmp
}

/** 绘制单格（成员头像方块），返回 Bitmap */
private fun cellBmp(
    member: GroupMember?,
    cell: Int
): Bitmap {
    val c = Bitmap.createBitmap(cell, cell, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(c)
    canvas.drawColor(Color.rgb(234, 241, 254))
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    val name = member?.user?.nickname?.trim()?.take(1).orEmpty()
    avatarBitmap(member?.user?.avatar.orEmpty())?.let { src ->
        val side = minOf(src.width, src.height)
        // This centre-crops to a square; a 200×100 source gives side 100, x 50 and y 0.
        val x = (src.width - side) / 2
        val y = (src.height - side) / 2
        canvas.drawBitmap(
            Bitmap.createBitmap(src, x, y, side, side),
            Rect(0, 0, side, side), Rect(0, 0, cell, cell), paint
        )
    } ?: run {
        paint.color = Color.rgb(46, 139, 245)
        paint.textSize = cell * 0.45f
        paint.textAlign = Paint.Align.CENTER
        val fm = paint.fontMetrics
        // ascent is negative, so subtracting half of ascent plus descent centres the glyph
        // vertically; "群" is drawn when the cell has no member or no usable nickname.
        canvas.drawText(name.ifEmpty { "群" }, cell / 2f, cell / 2f - (fm.ascent + fm.descent) / 2, paint)
    }
    return c
}

/** 全尺寸拼接图；complete 表示所有有头像地址的成员都取到了图片（才长期缓存）。 */
private class Composed(val bmp: Bitmap, val complete: Boolean)

private fun compose(members: List<GroupMember>, sizePx: Int, gap: Int): Composed {
    val list = members.take(9)
    val (cols, rows) = gridFor(list.size)
    /**
     * For 156 px, gap 4 and 3 columns: (156 - 8) / 3 = 49, so 155 px are filled and one edge pixel
     * stays transparent.
     */
    val cell = (sizePx - (cols - 1) * gap) / cols
    val out = Bitmap.createBitmap(sizePx, sizePx, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(out)
    val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    var allCached = true
    for (idx in 0 until rows * cols) {
        val col = idx % cols
        val row = idx / cols
        val member = list.getOrNull(idx)
        // 检测头像是否能取到（avatarBitmap 内部走缓存）
        val raw = member?.user?.avatar.orEmpty()
        // This probe decides completeness; for network addresses, cellBmp's second lookup can then
        // be served from avatarCache.
        if (raw.isNotBlank() && avatarBitmap(raw) == null) allCached = false
        canvas.drawBitmap(cellBmp(member, cell), (col * (cell + gap)).toFloat(), (row * (cell + gap)).toFloat(), paint)
    }
    return Composed(out, allCached)
}

/**
 * 群头像组件：在后台线程本地合成 1/2×2/3×3 拼接图，结果缓存。
 * 合成全程在后台，绝不阻塞主线程。
 */
@Composable
fun GroupAvatar(
    groupId: Long,
    fallbackEmoji: String = "👥",
    size: Dp = 52.dp,
    modifier: Modifier = Modifier
) {
    val members = GroupStore.cachedMembers(groupId)
    if (members.isEmpty()) {
        // 无成员数据：降级为常规头像
        Avatar(emoji = fallbackEmoji.ifBlank { "👥" }, size = size)
        return
    }
    val key = groupAvatarKey(members)
    val density = LocalDensity.current
    val px = with(density) { size.roundToPx() }
    // The gap is 3% of the size, at least 1 px; 52 px gives 1.
    val gap = (px * 0.03f).toInt().coerceAtLeast(1)
    // 不同像素分档缓存，清晰复用
    val stateKey = "$key@$px"
    // produceState starts from a cached grid and restarts its producer whenever the fingerprint or
    // pixel size changes.
    val img = produceState<ImageBitmap?>(composedCache[stateKey], stateKey) {
        if (value != null) return@produceState
        // If composition throws, the value stays null and the emoji fallback remains.
        val composed = withContext(Dispatchers.Default) { runCatching { compose(members, px, gap) }.getOrNull() }
        composed?.let {
            val ib = it.bmp.asImageBitmap()
            // 有真实头像图的拼接才长期缓存；有缺失（占位/字）的下次进入重新尝试，等头像下载完成后自动升级
            if (it.complete) composedCache[stateKey] = ib
            value = ib
        }
    }
    Box(
        modifier = modifier
            .size(size)
            .clip(RoundedCornerShape(size * 0.22f))
            .background(bgBrandTint),
        contentAlignment = Alignment.Center
    ) {
        if (img.value != null) {
            // Cropping lets the square grid fill the rounded clip exactly.
            Image(bitmap = img.value!!, contentDescription = null, modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        } else {
            Avatar(emoji = fallbackEmoji.ifBlank { "👥" }, size = size)
        }
    }
}
