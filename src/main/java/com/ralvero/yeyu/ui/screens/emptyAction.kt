/*
 * Suspend function with an empty body; calling it does nothing.
 */
package com.ralvero.yeyu.ui.screens

private suspend fun emptyAction() { }
