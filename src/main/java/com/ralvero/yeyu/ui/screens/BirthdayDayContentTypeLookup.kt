/*
 * Turns a list index into its day, then returns contentType for that day.
 */
package com.ralvero.yeyu.ui.screens

internal fun birthdayDayContentType(contentType: (Int) -> Any?, items: List<Int>): (Int) -> Any? =
    { index -> contentType(items[index]) }
