/*
 * Builds a click handler that writes the given emoji into emojiState when invoked.
 */
package com.ralvero.yeyu.ui.screens

import androidx.compose.runtime.MutableState

internal fun emojiSelectAction(
    emoji: String,
    emojiState: MutableState<String>
): () -> Unit =
    { emojiState.value = emoji }
