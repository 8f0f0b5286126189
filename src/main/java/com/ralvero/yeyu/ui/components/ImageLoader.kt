/*
 * Fetches and decodes images for display and keeps them in memory. load checks the caches, then
 * reads bytes on the IO dispatcher by address type and probes the dimensions. It optionally
 * downsamples to a thumbnail and stores the result. cachedFull and put give synchronous access to
 * the full-size cache, and decodeAvatar decodes local avatars without touching any cache.
 */
package com.ralvero.yeyu.ui.components

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import android.util.LruCache
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * 图片加载：http(s) 地址走网络，data:image URI 与本地路径就地解码；原图与缩略图分开做内存缓存。
 */
object ImageLoader {
    /** 缩略图最长边的目标像素（按 2 的幂下采样，不低于此值）。 */
    private const val THUMB_PX = 360

    /**
     * Budgets are in bytes, counted by Bitmap.byteCount: an eighth of the heap limit for originals
     * and a sixteenth for thumbnails, with the least recently used entries evicted first.
     */
    private val full = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 8).toInt()) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }
    private val thumbs = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 16).toInt()) {
        override fun sizeOf(key: String, value: Bitmap) = value.byteCount
    }
    /** 原图宽高，解码过一次即记下（缩略图也记原图尺寸）。 */
    private val sizes = ConcurrentHashMap<String, Pair<Int, Int>>()

    fun cachedFull(url: String): Bitmap? = full.get(url)

    fun put(url: String, bmp: Bitmap) {
        full.put(url, bmp)
        // Recording the size here lets intrinsicSize answer for bitmaps decoded elsewhere.
        sizes[url] = bmp.width to bmp.height
    }

    /** 已知的原图 (宽, 高)，未加载过为 null。 */
    fun intrinsicSize(url: String): Pair<Int, Int>? = sizes[url]

    /** 在 IO 线程取图并解码；取不到或解不出时返回 null。[thumb] 为 true 时取缩略图。 */
    suspend fun load(ctx: Context, url: String, thumb: Boolean): Bitmap? {
        // An original satisfies either kind of request, but a cached thumbnail is never returned
        // when the full image is asked for.
        full.get(url)?.let { return it }
        if (thumb) thumbs.get(url)?.let { return it }
        return withContext(Dispatchers.IO) {
            val bytes = readBytes(ctx, url) ?: return@withContext null
            val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
            BitmapFactory.decodeByteArray(bytes, 0, bytes.size, bounds)
            // The bounds-only decode reads the header without allocating pixels; a zero or
            // negative size means the bytes aren't a decodable image.
            if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return@withContext null
            sizes[url] = bounds.outWidth to bounds.outHeight
            var sample = 1
            // Halves until one more halving would drop below THUMB_PX: a 4000×3000 image stops at
            // sample 8 (4000/16 = 250 < 360) and decodes to 500×375.
            if (thumb) while (maxOf(bounds.outWidth, bounds.outHeight) / (sample * 2) >= THUMB_PX) sample *= 2
            val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size, BitmapFactory.Options().apply { inSampleSize = sample })
                ?: return@withContext null
            // An image that needs no downsampling, e.g. one with a 700px long side, goes to the
            // full cache, so later full requests reuse it.
            if (thumb && sample > 1) thumbs.put(url, bmp) else full.put(url, bmp)
            bmp
        }
    }

    private fun readBytes(ctx: Context, url: String): ByteArray? = when {
        url.startsWith("http://") || url.startsWith("https://") -> {
            val conn = (URL(url).openConnection() as HttpURLConnection).apply {
                connectTimeout = 8000
                readTimeout = 15000
                instanceFollowRedirects = true
            }
            try {
                // Any status other than 200 gives null; disconnect runs in finally whether the
                // read succeeds or throws.
                if (conn.responseCode != 200) null else conn.inputStream.use { it.readBytes() }
            } finally { conn.disconnect() }
        }
        url.startsWith("data:image/") -> dataUriBytes(url)
        url.startsWith("/") -> File(url).takeIf { it.isFile }?.readBytes()
        else -> ctx.contentResolver.openInputStream(Uri.parse(url))?.use { it.readBytes() }
    }
}

/** data:image/...;base64,XXXX → 字节；不是 base64 的 data URI 返回 null。 */
private fun dataUriBytes(uri: String): ByteArray? {
    // Everything before the first comma is the header, e.g. "data:image/png;base64"; with no comma
    // the header is empty and the URI is rejected.
    val head = uri.substringBefore(',', "")
    if (!head.endsWith(";base64")) return null
    // Malformed base64 throws inside Base64.decode and becomes null.
    return runCatching { Base64.decode(uri.substringAfter(','), Base64.DEFAULT) }.getOrNull()
}

/** 本地可解的头像（data:image URI 或本机文件路径）→ Bitmap；需要走网络的返回 null。 */
fun decodeAvatar(avatar: String): Bitmap? {
    // Decodes synchronously on the calling thread; http(s) and other addresses return null without
    // any I/O.
    val bytes = when {
        avatar.startsWith("data:image/") -> dataUriBytes(avatar)
        avatar.startsWith("/") -> File(avatar).takeIf { it.isFile }?.readBytes()
        else -> null
    } ?: return null
    return BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
}
