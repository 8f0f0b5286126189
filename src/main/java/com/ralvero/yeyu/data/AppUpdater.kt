/*
 * Remembers the last known update address and opens it in an external viewer with ACTION_VIEW.
 * AppState.checkUpdate feeds updateUrl. openDownloadPage uses a non-blank preferUrl first, then
 * the stored address, then FALLBACK_PAGE, and shows a toast with the address if startActivity
 * throws.
 */
package com.ralvero.yeyu.data

import android.content.Context
import android.content.Intent
import android.net.Uri

/**
 * 应用内更新分发：用系统默认浏览器打开 APK 直链 / 落地页，用户在浏览器侧自行下载安装。
 */
object AppUpdater {

    /** 最近一次已知的更新落地地址（APK 直链或页面链）。 */
    private var targetUrl: String = ""

    /** 记录 UI 可点「立即更新」的最新地址；空则回落 [FALLBACK_PAGE]。 */
    fun updateUrl(url: String?) {
        // Null is stored as empty, which openDownloadPage treats as unset.
        targetUrl = url.orEmpty()
    }

    /** 用系统默认浏览器打开下载链接；打不开时提示手动打开。 */
    fun openDownloadPage(context: Context, preferUrl: String? = null) {
        val app = context.applicationContext
        val url = preferUrl?.takeIf { it.isNotBlank() }
            ?: targetUrl.takeIf { it.isNotBlank() }
            ?: FALLBACK_PAGE
        val opened = runCatching {
            app.startActivity(
                Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        }
        if (opened.isFailure) {
            AppState.onToast?.invoke("没有可用的浏览器，请手动打开 $url")
        }
    }

    private const val FALLBACK_PAGE = "https://talk.app.example/download.html"
}
