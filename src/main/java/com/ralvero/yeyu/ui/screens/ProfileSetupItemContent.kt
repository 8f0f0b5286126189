/*
 * Draws one avatar string per index as a rounded 44dp tile, meant as the item content of a lazy
 * list. Each tile compares its string with emojiState's value, so only tiles whose avatar equals
 * that shared value are tinted and outlined. Clicks pass the avatar and the state to
 * emojiSelectAction.
 */
package com.ralvero.yeyu.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralvero.yeyu.ui.theme.BrandBlue
import com.ralvero.yeyu.ui.theme.CardGray
import com.ralvero.yeyu.ui.theme.bgBrandTint

/**
 * Returns a lambda rather than composing directly; index must lie within items, or the lookup
 * throws. The click handler is remembered keyed on avatar, so it is rebuilt only when the tile's
 * string changes.
 */
internal fun profileSetupItemContent(
    items: List<String>,
    emojiState: MutableState<String>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val avatar: String = items[index]
    Box(
        modifier = Modifier
            .size(44.dp)
            .clip(RoundedCornerShape(10.dp))
            .background(if (avatar == emojiState.value) bgBrandTint else CardGray)
            .border(1.dp,
                if (avatar == emojiState.value) BrandBlue else Color.Transparent,
                RoundedCornerShape(10.dp))
            .clickable(onClick = remember(avatar) { emojiSelectAction(avatar, emojiState) }),
        contentAlignment = Alignment.Center
    ) {
        Text(text = avatar,fontSize = 22.sp)
    }
}
