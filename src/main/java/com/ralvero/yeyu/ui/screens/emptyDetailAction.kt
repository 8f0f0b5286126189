/*
 * Internal suspend action that does nothing, passed where a runSwitch block is required.
 */
package com.ralvero.yeyu.ui.screens

internal suspend fun emptyDetailAction() { }
