/*
 * Hosts the account switch screen, mapping its exits to a single pop, an unwind to the me route,
 * or AppState.backToAuth.
 */
package com.ralvero.yeyu.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ralvero.yeyu.data.AppState
import com.ralvero.yeyu.ui.screens.AccountSwitchScreen

@Composable
internal fun AnimatedContentScope.AppNavAccountSwitchRoute(navController: NavHostController, entry: NavBackStackEntry) {
            AccountSwitchScreen(
                onBack = { navController.popBackStack() },
                onMe = { navController.popBackStack("me", false) },
                onBackToAuth = { AppState.backToAuth() },
            )
}
