/*
 * Awaits PlanetStore.load, then gives setLoaded a block that sets loaded to true; the flag changes
 * only if setLoaded runs that block.
 */
package com.ralvero.yeyu.ui.screens

import androidx.compose.runtime.MutableState
import com.ralvero.yeyu.data.PlanetStore

suspend fun loadPlanets(loaded: MutableState<Boolean>, setLoaded: suspend (suspend () -> Unit) -> Unit) {
    PlanetStore.load()
    setLoaded { loaded.value = true }
}
