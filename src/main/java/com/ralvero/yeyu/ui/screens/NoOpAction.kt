/*
 * Does nothing; refreshAfterLoad passes it as the block its scope runs.
 */
package com.ralvero.yeyu.ui.screens

internal suspend fun noOpAction() {}
