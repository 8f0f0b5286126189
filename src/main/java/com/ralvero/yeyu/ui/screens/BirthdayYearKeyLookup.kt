/*
 * Turns a list index into its year, so each key follows the value rather than the position.
 */
package com.ralvero.yeyu.ui.screens

internal fun birthdayYearKey(key: (Int) -> Any, items: List<Int>): (Int) -> Any =
    { index -> key(items[index]) }
