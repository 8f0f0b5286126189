/*
 * Closes the open sheet by clearing its key, then shows a toast whose wording depends on whether
 * type is "complaint" or anything else.
 */
package com.ralvero.yeyu.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.ralvero.yeyu.ui.components.showToast

internal suspend fun feedbackToast(context: Context, type: String, openSheet: MutableState<String>) {
    openSheet.value = ""
    showToast(context, if (type == "complaint") "投诉已提交，我们会在 24 小时内处理" else "感谢反馈，我们会尽快处理")
}
