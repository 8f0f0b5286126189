/*
 * Turns a list index into its month, then returns contentType for that month.
 */
package com.ralvero.yeyu.ui.screens

internal fun birthdayMonthContentType(contentType: (Int) -> Any?, items: List<Int>): (Int) -> Any? =
    { index -> contentType(items[index]) }
