/*
 * A suspend step with an empty body, which loadCollections passes to launchGuarded.
 */
package com.ralvero.yeyu.ui.screens

suspend fun emptyCollectionsStep() {}
