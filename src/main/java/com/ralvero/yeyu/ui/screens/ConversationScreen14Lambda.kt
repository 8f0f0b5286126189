package com.ralvero.yeyu.ui.screens

import android.content.Context

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.MutableState

/**
 * A function object holding click arguments; each invoke passes all five unchanged to
 * onColumnItemClick.
 */
class ConversationScreen14Lambda(
    val scope: ColumnScope, val context: Context, val state: MutableState<Boolean>, val id: Long, val text: String
) : () -> Unit {
    override fun invoke() {
        onColumnItemClick(scope, context, state, id, text)
    }
}
