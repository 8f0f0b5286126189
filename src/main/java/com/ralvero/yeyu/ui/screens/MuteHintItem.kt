/*
 * Draws one tappable hint chip, taking its text from items by index. Tapping calls the context's
 * SendTextAction with the muted flag, the chip's text, the conversation id and muteHint.
 */
package com.ralvero.yeyu.ui.screens

import android.content.Context

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralvero.yeyu.ui.theme.cardGray
import com.ralvero.yeyu.ui.theme.textSecondary

internal class MuteHintItem(
    private val items: List<String>,
    private val muted: Boolean,
    private val context: Context,
    private val conversationId: Long,
    private val muteHint: String,
) {

    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        index: Int,
    ) {
        val hintText = items[index]
        Text(
            hintText,
            Modifier
                .clip(RoundedCornerShape(14.dp))
                .background(cardGray)
                .clickable(
                    onClick = remember(muted, context, conversationId, hintText) {
                        context.SendTextAction(muted, hintText, conversationId, muteHint)
                    },
                )
                .padding(horizontal = 12.dp, vertical = 6.dp),
            color = textSecondary,
            fontSize = 13.sp,
        )
    }
}
