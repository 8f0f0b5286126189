/*
 * Draws QrImage for a user link, copies the pixels of the node described as 二维码, and decodes them
 * with ZXing's QRCodeReader. The decoded text must equal the content that was drawn, so the check
 * covers both the encoding and the drawing at the rendered size.
 */
package com.ralvero.yeyu.ui.components

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import com.ralvero.yeyu.ui.drawNode
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = android.app.Application::class) // a plain Application: the parts under test start without the app
class QrImageTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test
    fun qrImageReadsBackAsItsContent() {
        val content = QrContent.user("12345678")
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { QrImage(content) }

        val bmp = drawNode(activity, compose.onNodeWithContentDescription("二维码"))
        // getPixels fills one ARGB int per pixel, row by row with a stride of the bitmap's width,
        // which is the layout RGBLuminanceSource expects.
        val px = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        val image = BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, px)))
        // PURE_BARCODE tells ZXing the image holds only an upright code, so it reads the modules
        // directly instead of searching for finder patterns.
        assertEquals(content, QRCodeReader().decode(image, mapOf(DecodeHintType.PURE_BARCODE to true)).text)
    }
}
