package com.ralvero.yeyu.ui.screens

// Default content type for the year items: none.
internal fun birthdayYearDefaultContentType(value: Any?): Any? = null
