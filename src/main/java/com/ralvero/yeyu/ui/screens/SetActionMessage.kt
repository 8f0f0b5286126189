/*
 * Click callback that stores the given message in shared state for observing code.
 */
package com.ralvero.yeyu.ui.screens

import androidx.compose.runtime.MutableState

import com.ralvero.yeyu.data.Message

internal class SetActionMessage(
    private val message: Message,
    private val actionMsg: MutableState<Message?>,
) : (() -> Unit) { override fun invoke() {
    actionMsg.value = message
} }
