/*
 * Checks ImageLoader against a TestServer: a 1600×800 PNG loaded as a thumbnail is sampled down,
 * its full size is remembered, a second load comes from memory with no new request, and no
 * full-size bitmap is cached. A 404 gives null rather than an exception.
 */
package com.ralvero.yeyu.ui.components

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.ralvero.yeyu.data.TestServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import javax.imageio.ImageIO
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okio.Buffer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Native graphics mode makes Bitmap decoding and scaling work on real pixels, so the sizes checked
 * below are real.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = android.app.Application::class) // a plain Application: the parts under test start without the app
class ImageLoaderTest {
    private val server = TestServer().start()
    private val ctx = ApplicationProvider.getApplicationContext<Context>()

    @After fun stop() = server.server.shutdown()

    /**
     * An all-black image of the given size, encoded as PNG by the JVM's ImageIO.
     */
    private fun png(w: Int, h: Int) = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()

    @Test
    fun thumbnailsAreSampledDownCachedAndKeepTheOriginalSize() = runBlocking {
        val url = "https://chat-server.example/files/big.png"
        server.on("GET /files/big.png", MockResponse().setBody(Buffer().write(png(1600, 800))))

        val thumb = ImageLoader.load(ctx, url, thumb = true)!!
        // 1600×800 comes back as 400×200, a factor of 4 on both sides, so the aspect ratio is
        // kept.
        assertEquals(400 to 200, thumb.width to thumb.height)
        assertEquals(1600 to 800, ImageLoader.intrinsicSize(url))
        // The very same Bitmap instance is returned, which shows the second call was served from
        // memory.
        assertSame(thumb, ImageLoader.load(ctx, url, thumb = true))
        assertNull(ImageLoader.cachedFull(url))
        // Three loads and lookups of the same URL, but only one request reached the server.
        assertEquals(1, server.requests("GET /files/big.png").size)

        // A missing file gives no picture rather than an error.
        server.on("GET /files/gone.png", MockResponse().setResponseCode(404))
        assertNull(ImageLoader.load(ctx, "https://chat-server.example/files/gone.png", thumb = false))
    }
}
