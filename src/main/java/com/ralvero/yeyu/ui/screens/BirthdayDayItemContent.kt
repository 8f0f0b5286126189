package com.ralvero.yeyu.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember

// One selectable chip per day; tapping it selects that day.
internal fun birthdayDayItemContent(
    items: List<Int>,
    dayState: MutableIntState
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val day = items[index]
    PickChip(
        "${day}\u65e5",
        day == dayState.intValue,
        remember(day) { { dayState.intValue = day } }
    )
}
