/*
 * Navigation destination that shows the font size screen.
 */
package com.ralvero.yeyu.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ralvero.yeyu.ui.screens.FontSizeScreen

@Composable
fun AnimatedContentScope.FontSizeRoute(navController: NavHostController, backStackEntry: NavBackStackEntry) {
    // Back pops this entry off the controller's stack, returning to whichever screen navigated
    // here.
    FontSizeScreen(onBack = { navController.popBackStack() })
}
