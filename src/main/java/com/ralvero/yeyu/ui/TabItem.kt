package com.ralvero.yeyu.ui

/**
 * Holds one tab's navigation route, label text and integer icon value.
 */
data class TabItem(val route: String, val label: String, val icon: Int)
