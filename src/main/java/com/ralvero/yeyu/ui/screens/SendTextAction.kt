/*
 * Picks a send-text click handler based on the mute state.
 */
package com.ralvero.yeyu.ui.screens

import android.content.Context

import com.ralvero.yeyu.data.ConversationStore
import com.ralvero.yeyu.ui.components.showToast

internal inline fun Context.SendTextAction(muted: Boolean, text: String, conversationId: Long, muteHint: String): () -> Unit {
    // Muted is checked once here, so later mute changes need a fresh handler.
    return if (muted) { { showToast(this, muteHint) } } else { { ConversationStore.sendText(conversationId, text) } }
}
