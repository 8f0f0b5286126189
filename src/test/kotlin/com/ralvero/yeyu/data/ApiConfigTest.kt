/*
 * Checks that ApiConfig reports the build's own REST and socket addresses: a base_url left in the
 * talktool_debug preferences is gone after init, and a later setOverride changes neither baseUrl,
 * wsUrl nor the paths api() builds.
 */
package com.ralvero.yeyu.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.ralvero.yeyu.BuildConfig
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // a plain Application: the parts under test start without the app
class ApiConfigTest {
    @Test
    fun releaseBuildKeepsItsAddressesAndDropsOldOverrides() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val prefs = ctx.getSharedPreferences("talktool_debug", Context.MODE_PRIVATE)
        // commit rather than apply, so the stale entry is on disk before init reads the same
        // preferences.
        prefs.edit().putString("base_url", "https://old.example/api/v1").commit()

        ApiConfig.init(ctx)
        ApiConfig.setOverride(ctx, "https://other.example/api/v1")

        assertNull(prefs.getString("base_url", null))
        assertEquals(BuildConfig.API_BASE_URL, ApiConfig.baseUrl)
        assertEquals(BuildConfig.WS_URL, ApiConfig.wsUrl)
        assertEquals("${BuildConfig.API_BASE_URL}/auth/token/refresh", ApiConfig.api("/auth/token/refresh"))
    }
}
