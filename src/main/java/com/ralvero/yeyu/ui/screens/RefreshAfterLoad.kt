/*
 * Refreshes the session profile, then reloads collections, then hands scope an empty block.
 */
package com.ralvero.yeyu.ui.screens

import com.ralvero.yeyu.data.CollectionStore
import com.ralvero.yeyu.data.Session

internal suspend fun refreshAfterLoad(scope: suspend (suspend () -> Unit) -> Unit) {
    Session.refreshMe()
    CollectionStore.load()
    scope { noOpAction() }
}
