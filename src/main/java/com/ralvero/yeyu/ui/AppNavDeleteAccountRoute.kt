/*
 * Shows the delete-account screen as a navigation destination; once it reports completion,
 * AppState.backToAuth() sends the user back to authentication.
 */
package com.ralvero.yeyu.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.ralvero.yeyu.data.AppState
import com.ralvero.yeyu.ui.screens.DeleteAccountScreen

class AppNavDeleteAccountRoute {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        DeleteAccountScreen(onDone = { AppState.backToAuth() })
    }
}
