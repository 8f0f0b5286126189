/*
 * Copies the server's data file with versionCode 89→90 and versionName 1.0.87→1.0.88, points the
 * chatstub.data property at the copy and resets ChatServer. After sign-in the update prompt must
 * show the new version, and its button must open the APK download URL.
 */
package com.ralvero.yeyu.ui

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import chatstub.ChatServer
import com.ralvero.yeyu.AppTest
import com.ralvero.yeyu.Peer
import java.io.File
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** In a JVM of its own, as the stand-in is given a newer app version. */
class UpdateTest : AppTest() {
    @Test fun newerVersionOffersTheDownloadPage() {
        val data = File("stubs/data.json").readText()
            .replace("\"versionCode\": 89", "\"versionCode\": 90").replace("\"versionName\": \"1.0.87\"", "\"versionName\": \"1.0.88\"")
        System.setProperty("chatstub.data", File.createTempFile("data", ".json").apply { writeText(data) }.path)
        ChatServer.reset()
        signIn(Peer("小椰"))
        waitFor("发现新版本 v1.0.88")
        tap("去浏览器下载")
        waitUntil {
            shadowOf(ApplicationProvider.getApplicationContext<Application>()).nextStartedActivity
                ?.dataString == "https://chat-server.example/files/download/app.apk"
        }
    }
}
