package com.ralvero.yeyu.ui.screens

import androidx.compose.runtime.MutableState
import kotlin.Pair

// Small helpers that read and write the Compose state holders used by the moment screens.

private fun quickPhraseText(state: MutableState<String>): String = state.value

private fun quickPhraseFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setQuickPhraseFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun setQuickPhraseText(state: MutableState<String>, value: String) { state.value = value }

private fun setMomentPublishText(state: MutableState<String>, value: String) { state.value = value }

private fun setMomentPublishDraft(state: MutableState<String>, value: String) { state.value = value }

/**
 * Pass a new list here too; in-place edits to the current list are not observed.
 */
private fun setMomentPublishMedia(state: MutableState<List<String>>, value: List<String>) { state.value = value }

/**
 * Compose only observes assignment to value; pass a new map, since changing the current one in
 * place notifies no reader.
 */
private fun setMomentPublishIndexedMedia(state: MutableState<Map<Int, String>>, value: Map<Int, String>) { state.value = value }

private fun setMomentPublishTopic(state: MutableState<String>, value: String) { state.value = value }

private fun setMomentDetailText(state: MutableState<String>, value: String) { state.value = value }

/**
 * The state may hold null, but this setter only accepts a non-null pair, so it can set a target
 * and never clear it.
 */
private fun setMomentDetailTarget(state: MutableState<Pair<Long, String>?>, value: Pair<Long, String>) { state.value = value }

private fun setMomentDetailReply(state: MutableState<String>, value: String) { state.value = value }
