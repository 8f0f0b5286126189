/*
 * Draws centered, full-width clickable text as a lazy list item. Each tap asks ConversationStore
 * to load more messages for the one conversation id given at construction.
 */
package com.ralvero.yeyu.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralvero.yeyu.data.ConversationStore
import com.ralvero.yeyu.ui.theme.brandBlue

internal class LoadEarlierButton(private val conversationId: Long) { @Composable
        operator fun invoke(scope: LazyItemScope) {
            // The 8 dp vertical padding comes after clickable in the modifier chain, so that space
            // lies inside the tap area. Three taps make three separate loadMore calls, because
            // nothing here guards against repeats.
            Text(
                "查看更早的消息",
                color = brandBlue,
                fontSize = 12.sp,
                textAlign = TextAlign.Center,
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .clickable { ConversationStore.loadMore(conversationId) }
                        .padding(vertical = 8.dp),
            )
        }}
