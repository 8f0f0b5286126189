/*
 * Logs the position of each tap that lands on the sheet content under the QaTap tag, and does
 * nothing else with it.
 */
package com.ralvero.yeyu.ui.components

import android.util.Log
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.input.pointer.PointerInputScope

/** 打印落在 sheet 内容上的触点坐标 */
internal suspend fun PointerInputScope.logSheetTaps() {
    detectTapGestures(onTap = { offset ->
        Log.i("QaTap", "sheet content $offset")
    })
}
