/*
 * Navigation destination that shows the gender and age screen with only a back action.
 */
package com.ralvero.yeyu.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ralvero.yeyu.ui.screens.GenderAgeScreen

@Composable
fun AnimatedContentScope.GenderAgeRoute(navController: NavHostController, backStackEntry: NavBackStackEntry) {
    // popBackStack removes this destination, so the user lands on the screen that opened it.
    GenderAgeScreen(onBack = { navController.popBackStack() })
}
