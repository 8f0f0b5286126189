/*
 * Navigation destination for the logout screen, wiring a back action and a logout action.
 */
package com.ralvero.yeyu.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ralvero.yeyu.ui.screens.LogoutScreen

@Composable
fun AnimatedContentScope.LogoutRoute(navController: NavHostController, backStackEntry: NavBackStackEntry) {
    // Back only pops this entry; confirming logout calls doLogout and does not touch navController
    // here.
    LogoutScreen(onBack = { navController.popBackStack() }, onLogout = { doLogout() })
}
