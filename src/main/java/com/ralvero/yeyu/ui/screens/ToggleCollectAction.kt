/*
 * Flips an item's collection state via ApiService, then reloads CollectionStore.
 */
package com.ralvero.yeyu.ui.screens

import com.ralvero.yeyu.data.ApiService
import com.ralvero.yeyu.data.CollectionStore

internal suspend inline fun ToggleCollectAction(
    id: String,
    collected: Boolean,
    runOnUi: suspend (suspend () -> Unit) -> Unit
) {
    // Collected means the item is already collected, so true removes it and false adds it.
    if (collected) { ApiService.uncollect(id) } else { ApiService.collect(id) }
    CollectionStore.load()
    runOnUi { }
}
