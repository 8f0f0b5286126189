package com.ralvero.yeyu.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState

/** 把捕获的参数原样转交给 MeScreens 中对应的处理函数。 */
class StartConfigLoopAction(
    val context: Context, val cfgVersion: MutableState<Int>, val mode: MutableState<String>, val cfg: String, val running: MutableState<Boolean>, val loop: () -> Unit
) : () -> Any? {
    /**
     * Returns whatever startConfigLoop returns; all six captured values are passed through
     * unchanged and in the same order.
     */
    override fun invoke() =
        startConfigLoop(context, cfgVersion, mode, cfg, running, loop)
}
