/*
 * Draws a full-width letter label as one item of a lazy list, in secondary text colour on the
 * BgLight background.
 */
package com.ralvero.yeyu.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralvero.yeyu.ui.theme.BgLight
import com.ralvero.yeyu.ui.theme.TextSecondary

@Composable
internal fun LazyItemScope.ContactsLetterHeader(letter: String) {
    Text(
        text = letter,
        color = TextSecondary,
        fontSize = 13.sp,
        modifier =
            Modifier
                .fillMaxWidth()
                .background(BgLight)
                .padding(horizontal = 20.dp, vertical = 4.dp),
    )
}
