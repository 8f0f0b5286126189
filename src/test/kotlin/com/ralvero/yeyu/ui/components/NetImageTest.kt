package com.ralvero.yeyu.ui.components

import android.graphics.Color
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.size
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.unit.dp
import com.ralvero.yeyu.data.TestServer
import com.ralvero.yeyu.ui.drawNode
import java.awt.image.BufferedImage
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = android.app.Application::class) // a plain Application: the parts under test start without the app
class NetImageTest {
    @get:Rule val compose = createEmptyComposeRule()
    private val server = TestServer().start()

    @After fun stop() = server.server.shutdown()

    @Test
    fun netImageShowsThePictureTheServerServes() {
        val png = ByteArrayOutputStream().also { out ->
            val img = BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB)
            for (x in 0 until 8) for (y in 0 until 8) img.setRGB(x, y, 0xFF0000)
            ImageIO.write(img, "png", out)
        }.toByteArray()
        server.on("GET /files/red.png", MockResponse().setHeader("Content-Type", "image/png").setBody(Buffer().write(png)))
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent { NetImage("https://chat-server.example/files/red.png", Modifier.size(40.dp).testTag("pic")) }

        compose.waitUntil(5000) { compose.onAllNodesWithText("🖼").fetchSemanticsNodes().isEmpty() }
        val bmp = drawNode(activity, compose.onNodeWithTag("pic"))
        assertEquals(Color.RED, bmp.getPixel(bmp.width / 2, bmp.height / 2))
        assertEquals(1, server.requests("GET /files/red.png").size)
    }
}
