package com.ralvero.yeyu.ui.screens

// Default content type for the day items: none.
internal fun birthdayDayDefaultContentType(value: Any?): Any? = null
