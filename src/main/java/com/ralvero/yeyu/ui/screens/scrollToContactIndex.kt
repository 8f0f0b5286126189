/*
 * Suspends until the scroll animation ends, so callers need a coroutine.
 */
package com.ralvero.yeyu.ui.screens

import androidx.compose.foundation.lazy.LazyListState

/** 按索引跳转到联系人列表中的位置（index × 10）。 */
internal suspend fun scrollToContactIndex(
    listState: LazyListState,
    index: Int,
) {
    // Index 3 targets item 30; negative input clamps to item 0.
    listState.animateScrollToItem((index * 10).coerceAtLeast(0))
}
