/*
 * Loads the collection store, then passes an empty step to launchGuarded.
 */
package com.ralvero.yeyu.ui.screens

import com.ralvero.yeyu.data.CollectionStore

internal suspend fun loadCollections(launchGuarded: suspend (suspend () -> Unit) -> Unit) {
    CollectionStore.load()
    launchGuarded { emptyCollectionsStep() }
}
