/*
 * Each tap on the scrim is logged with its position under the QaTap tag, and then onDismiss is
 * called to close the panel.
 */
package com.ralvero.yeyu.ui.components

import android.util.Log
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/** 轻点遮罩：记录触点坐标并关闭面板 */
internal suspend fun PointerInputScope.tapToDismissScrim(onDismiss: () -> Unit) {
    detectTapGestures(onTap = { offset ->
        Log.i("QaTap", "scrim $offset")
        onDismiss()
    })
}
