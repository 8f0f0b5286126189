/*
 * Navigation destination for the profile info screen, which can go back or push the gender and age
 * page.
 */
package com.ralvero.yeyu.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ralvero.yeyu.ui.screens.ProfileInfoScreen

@Composable
fun AnimatedContentScope.ProfileInfoRoute(navController: NavHostController, backStackEntry: NavBackStackEntry) {
    ProfileInfoScreen(
        onBack = { navController.popBackStack() },
        onOpenGenderAge = { navController.navigate("me/gender") }
    )
}
