package com.ralvero.yeyu.ui.components

import android.view.View
import androidx.compose.ui.window.DialogWindowProvider
import androidx.core.view.WindowCompat

/**
 * 对底部面板所在的 Dialog 窗口取消 decorFitsSystemWindows，由 composable 自己处理系统栏与 IME 的 inset。
 */
internal suspend fun disableDecorFitsSystemWindows(dialogView: View) {
    (dialogView.parent as? DialogWindowProvider)?.window?.let {
        // Does nothing unless the parent supplies a dialog window; insets then reach the content
        // unconsumed.
        WindowCompat.setDecorFitsSystemWindows(it, false)
    }
}
