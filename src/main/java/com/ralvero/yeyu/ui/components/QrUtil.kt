/*
 * Renders text to a QR code bitmap through ZXing, returning null whenever encoding throws.
 */
package com.ralvero.yeyu.ui.components

import android.graphics.Bitmap
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

/** 二维码生成（ZXing）。 */
object QrUtil {
    /** 每个模块 1 像素、不留白边的二维码图（留白由 QrImage 的白底内边距给出）；内容为空或过长时为 null。 */
    fun bitmap(content: String): ImageBitmap? = runCatching {
        val hints = mapOf(EncodeHintType.CHARACTER_SET to "UTF-8", EncodeHintType.MARGIN to 0)
        val m = QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, 0, 0, hints)
        // Fills in row-major order, where pixel i is module (i % width, i / width): opaque black
        // when the module is set, and -1 (opaque white) otherwise.
        val px = IntArray(m.width * m.height) { i -> if (m[i % m.width, i / m.width]) 0xFF000000.toInt() else -1 }
        Bitmap.createBitmap(px, m.width, m.height, Bitmap.Config.ARGB_8888).asImageBitmap()
    }.getOrNull()
}
