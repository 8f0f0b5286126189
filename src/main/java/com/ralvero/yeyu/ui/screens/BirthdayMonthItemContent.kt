package com.ralvero.yeyu.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember

// One selectable chip per month; tapping it selects that month.
internal fun birthdayMonthItemContent(
    items: List<Int>,
    monthState: MutableIntState
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val month = items[index]
    PickChip(
        "${month}\u6708",
        month == monthState.intValue,
        remember(month) { { monthState.intValue = month } }
    )
}
