/*
 * Runs PlanetStore.load() and then hands the caller's block a callback that sets loaded to true;
 * loaded only changes if the block calls it.
 */
package com.ralvero.yeyu.ui.screens

import androidx.compose.runtime.MutableState
import com.ralvero.yeyu.data.PlanetStore

/** 加载模块，完成后通过传入的执行器标记为已加载。 */
private class PlanetLoadEffect(
    private val loaded: MutableState<Boolean>,
) : suspend (suspend (suspend () -> Unit) -> Unit) -> Unit {
    override suspend fun invoke(
        block: suspend (suspend () -> Unit) -> Unit,
    ) {
        // If load throws, block is never reached and loaded stays unchanged.
        PlanetStore.load()
        block {
            loaded.value = true
        }
    }
}
