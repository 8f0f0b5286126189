/*
 * Turns a list index into its year, then returns contentType for that year.
 */
package com.ralvero.yeyu.ui.screens

internal fun birthdayYearContentType(contentType: (Int) -> Any?, items: List<Int>): (Int) -> Any? =
    { index -> contentType(items[index]) }
