/*
 * Turns a list index into its month, so each key follows the value rather than the position.
 */
package com.ralvero.yeyu.ui.screens

internal fun birthdayMonthKey(key: (Int) -> Any, items: List<Int>): (Int) -> Any =
    { index -> key(items[index]) }
