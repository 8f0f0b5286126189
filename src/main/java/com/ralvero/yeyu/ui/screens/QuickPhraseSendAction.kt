package com.ralvero.yeyu.ui.screens

import android.content.Context

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState

/**
 * A function object holding click arguments; each invoke passes all five unchanged to
 * sendQuickPhrase.
 */
class QuickPhraseSendAction(
    val scope: ColumnScope, val context: Context, val panelOpen: MutableState<Boolean>, val chatId: Long, val text: String
) : () -> Unit {
    override fun invoke() {
        sendQuickPhrase(scope, context, panelOpen, chatId, text)
    }
}
