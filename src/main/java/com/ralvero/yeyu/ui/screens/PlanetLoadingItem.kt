/*
 * Draws one hint-coloured text row for a lazy list, with one message while loaded is false and
 * another once it is true.
 */
package com.ralvero.yeyu.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvero.yeyu.ui.theme.textHint

private class PlanetLoadingItem(
    private val loaded: MutableState<Boolean>,
) {
    @Composable
    fun LazyItemScope.Content() {
            // Reading loaded.value during composition makes Compose redraw this text when the flag
            // changes.
            Text(
                text = if (loaded.value) "暂无功能模块" else "加载中…",
                modifier = Modifier.padding(horizontal = 20.dp, vertical = 12.dp),
                color = textHint,
                fontSize = 13.sp,
            )
        }
    }
