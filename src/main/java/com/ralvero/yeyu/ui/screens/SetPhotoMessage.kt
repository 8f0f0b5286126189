/*
 * Click callback that stores the given message in shared photo state for observers.
 */
package com.ralvero.yeyu.ui.screens

import androidx.compose.runtime.MutableState

import com.ralvero.yeyu.data.Message

internal class SetPhotoMessage(
    private val message: Message,
    private val photoMsg: MutableState<Message?>,
) : (() -> Unit) { override fun invoke() {
    photoMsg.value = message
} }
