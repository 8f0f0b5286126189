package com.ralvero.yeyu.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember

// One selectable chip per year; tapping it selects that year.
internal fun birthdayYearItemContent(
    items: List<Int>,
    yearState: MutableIntState
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val year = items[index]
    PickChip(
        "${year}\u5e74",
        year == yearState.intValue,
        remember(year) { { yearState.intValue = year } }
    )
}
