/*
 * Renders one conversation row in a lazy list, picked by its index. A tap passes that conversation
 * to the open-chat callback, and a long press stores it in shared state for other code to act on.
 */
package com.ralvero.yeyu.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.ralvero.yeyu.data.Conversation

internal class ChatListItem(
    private val items: List<Conversation>,
    private val onOpenChat: (Conversation) -> Unit,
    private val actionConv: MutableState<Conversation?>,
) { @Composable
        operator fun invoke(
            scope: LazyItemScope,
            index: Int,
        ) {
            // The index must be inside the bounds of items. Both lambdas read items[index] only
            // when they fire, not when the row is built.
            ConversationRow(
                items[index],
                onOpen = { onOpenChat(items[index]) },
                onLongPress = { actionConv.value = items[index] },
            )
        }}
