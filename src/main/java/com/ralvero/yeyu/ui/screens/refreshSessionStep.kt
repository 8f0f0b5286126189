/*
 * A private suspend wrapper that only calls Session.refreshMe.
 */
package com.ralvero.yeyu.ui.screens

import com.ralvero.yeyu.data.Session

private suspend fun refreshSessionStep() { Session.refreshMe() }
