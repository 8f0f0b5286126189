/*
 * Prepares media for sending. compress decodes any image the platform can read and re-encodes it
 * as a size-bounded JPEG. currentPlace turns the freshest cached fix from the enabled location
 * providers into a Place with a readable name.
 */
package com.ralvero.yeyu.data

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.location.Geocoder
import android.location.LocationManager
import java.io.ByteArrayOutputStream
import java.util.Locale

/** 选图后的压缩，以及发送位置用的当前地点。 */
object MediaPicker {
    private const val MAX_SIDE = 1600
    private const val JPEG_QUALITY = 80

    /** 发送位置：纬度、经度、地点名。 */
    data class Place(val lat: Double, val lng: Double, val name: String)

    /** 上传前压缩：长边缩到 MAX_SIDE 以内，转 JPEG。不是图片时抛 IllegalArgumentException。 */
    fun compress(bytes: ByteArray): ByteArray {
        val src = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            ?: throw IllegalArgumentException("无法识别的图片")
        /**
         * Only shrinks, never enlarges: a 4000×3000 photo gets 1600/4000 = 0.4 and becomes
         * 1600×1200, while an 800×600 one keeps scale 1 and is only re-encoded.
         */
        val scale = minOf(1f, MAX_SIDE.toFloat() / maxOf(src.width, src.height))
        /**
         * coerceAtLeast(1) keeps a very thin image from scaling to a zero-pixel side.
         */
        val bmp = if (scale < 1f) Bitmap.createScaledBitmap(
            src, (src.width * scale).toInt().coerceAtLeast(1), (src.height * scale).toInt().coerceAtLeast(1), true
        ) else src
        return ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.JPEG, JPEG_QUALITY, it) }.toByteArray()
    }

    /**
     * 设备当前地点：系统定位服务各来源里最新的已知位置，名称取地址（取不到时用经纬度）。
     * 没有定位权限或没有位置时为 null。会查地址，勿在主线程调用。
     */
    @Suppress("DEPRECATION")
    fun currentPlace(context: Context): Place? {
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as? LocationManager ?: return null
        val loc = try {
            // Only enabled providers are asked, and the most recent fix by timestamp wins; a
            // missing location permission surfaces as SecurityException and yields null.
            lm.getProviders(true).mapNotNull { lm.getLastKnownLocation(it) }.maxByOrNull { it.time }
        } catch (e: SecurityException) { null } ?: return null
        val address = runCatching {
            Geocoder(context).getFromLocation(loc.latitude, loc.longitude, 1)?.firstOrNull()?.getAddressLine(0)
        }.getOrNull()
        // Locale.US keeps a dot as the decimal separator whatever the device language.
        val name = address ?: String.format(Locale.US, "%.5f, %.5f", loc.latitude, loc.longitude)
        return Place(loc.latitude, loc.longitude, name)
    }
}
