/*
 * Draws a rounded, tinted chip for a lazy list item; tapping it sets the shared quick state to
 * true, so any composable reading that state recomposes.
 */
package com.ralvero.yeyu.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralvero.yeyu.ui.theme.bgBrandTint
import com.ralvero.yeyu.ui.theme.brandBlue

@Composable
internal fun LazyItemScope.QuickPhraseChip(quick: MutableState<Boolean>) {
    // Modifier order matters here: clip comes before background and clickable, so the tint and the
    // ripple stay inside the rounded shape, and padding comes last, so it falls inside the tinted
    // and tappable area. The remembered lambda is kept across recompositions.
    Text(
        "快捷语",
        fontSize = 13.sp, color = brandBlue,
        modifier = Modifier
            .clip(RoundedCornerShape(14.dp))
            .background(bgBrandTint)
            .clickable(onClick = remember { { quick.value = true } })
            .padding(horizontal = 12.dp, vertical = 6.dp)
    )
}
