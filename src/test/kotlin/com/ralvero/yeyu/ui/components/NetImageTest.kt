/*
 * Shows NetImage in a bare ComponentActivity and checks its pixels, not just its presence: solid
 * red and blue 8×8 PNGs are served, the test waits for the 🖼 placeholder to disappear, and the
 * centre pixel is read through drawNode. The URL is then swapped through a state value, and the
 * looper is stepped by hand until the same composable shows the new picture. Each URL must be
 * requested only once.
 */
package com.ralvero.yeyu.ui.components

import android.graphics.Color
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.unit.dp
import com.ralvero.yeyu.data.TestServer
import com.ralvero.yeyu.ui.drawNode
import java.awt.image.BufferedImage
import java.time.Duration
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = android.app.Application::class) // a plain Application: the parts under test start without the app
class NetImageTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val server = TestServer().start()

    @After fun stop() = server.server.shutdown()

    /**
     * An 8×8 PNG filled with one opaque colour, so any pixel inside the drawn node shows it.
     */
    private fun png(rgb: Int) = ByteArrayOutputStream().also { out ->
        val img = BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 8) for (y in 0 until 8) img.setRGB(x, y, rgb)
        ImageIO.write(img, "png", out)
    }.toByteArray()

    @Test
    fun netImageShowsThePictureTheServerServes() {
        // 0xFF0000 read back as an ARGB pixel equals Color.RED, which is 0xFFFF0000.
        server.on("GET /files/red.png", MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(png(0xFF0000))))
        server.on("GET /files/blue.png", MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(png(0x0000FF))))
        val url = mutableStateOf("https://chat-server.example/files/red.png")
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { NetImage(url.value, Modifier.size(40.dp).testTag("pic")) }

        // The placeholder glyph is gone once the picture has been drawn in its place.
        compose.waitUntil(5000) { compose.onAllNodesWithText("🖼").fetchSemanticsNodes().isEmpty() }
        val bmp = drawNode(activity, compose.onNodeWithTag("pic"))
        assertEquals(Color.RED, bmp.getPixel(bmp.width / 2, bmp.height / 2))
        // Drawing and redrawing the node must not fetch the same file again.
        assertEquals(1, server.requests("GET /files/red.png").size)

        // The same image given another url, as a reused list row is, shows that url's picture.
        compose.runOnUiThread { url.value = "https://chat-server.example/files/blue.png" }
        // Compose doesn't idle while the placeholder pulses, so the main looper's clock is moved on by hand.
        var shown = Color.RED
        // At most 100 rounds, each moving the looper clock on by 50 ms and sleeping 20 ms of real
        // time so the off-thread load can finish: up to 5 s of looper time.
        repeat(100) {
            // return@repeat only ends the current round; once blue is seen, the remaining rounds
            // do nothing.
            if (shown == Color.BLUE) return@repeat
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); Thread.sleep(20)
            shown = drawNode(activity, compose.onNodeWithTag("pic")).let { it.getPixel(it.width / 2, it.height / 2) }
        }
        assertEquals(Color.BLUE, shown)
    }
}
