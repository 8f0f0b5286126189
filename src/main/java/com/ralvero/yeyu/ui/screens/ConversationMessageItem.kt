/*
 * Renders one conversation row by index. Messages flagged system, and messages of type 90, become
 * a plain SystemLine. Every other message becomes a MessageBubble whose action and photo callbacks
 * write that message into the shared actionMsg or photoMsg state.
 */
package com.ralvero.yeyu.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.ralvero.yeyu.data.Conversation
import com.ralvero.yeyu.data.Message

internal class ConversationMessageItem(
    private val items: List<Message>,
    private val conv: Conversation?,
    private val onOpenPost: (Long) -> Unit,
    private val peerTick: MutableState<Int>,
    private val actionMsg: MutableState<Message?>,
    private val photoMsg: MutableState<Message?>,
) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        // The index must lie within items, or the lookup throws.
        val m = items[index]
        when {
            m.system -> SystemLine(m.text)
            m.type == 90 -> SystemLine(m.text)
            else -> {
                // Reading peerTick makes the bubble recompose when it changes.
                if (peerTick.value >= 0) {
                    // With a null conv, peerName is empty. Each callback is remembered per
                    // message, and the post callback is also keyed on onOpenPost, so a new handler
                    // replaces the old one.
                    MessageBubble(
                        m = m,
                        peerName = conv?.title ?: "",
                        onAction = remember(m) { SetActionMessage(m, actionMsg) },
                        onPhoto = remember(m) { SetPhotoMessage(m, photoMsg) },
                        onOpenPost = remember(m, onOpenPost) { OpenPostAction(m, onOpenPost) },
                        conv = conv,
                    )
                }
            }
        }
    }
}
