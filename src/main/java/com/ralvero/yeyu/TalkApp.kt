/*
 * Installs process-wide crash reporting and prepares the QA sample image when the application
 * process starts, before any activity runs.
 */
package com.ralvero.yeyu

import android.app.Application
import com.ralvero.yeyu.data.Reporter
import com.ralvero.yeyu.ui.components.qaEnsureSampleImage

/** 全局 Application：安装崩溃上报并准备 QA 样例图片。 */
class TalkApp : Application() {
    override fun onCreate() {
        super.onCreate()
        // 进程级安装崩溃上报
        Reporter.install(this)
        // QA：准备样例图片
        qaEnsureSampleImage(this)
    }
}
