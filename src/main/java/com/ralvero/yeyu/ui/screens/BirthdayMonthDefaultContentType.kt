package com.ralvero.yeyu.ui.screens

// Default content type for the month items: none.
internal fun birthdayMonthDefaultContentType(value: Any?): Any? = null
