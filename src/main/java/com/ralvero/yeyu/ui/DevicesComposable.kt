/*
 * Supplies the navigation destination content for DevicesScreen, wiring its back action to the
 * controller.
 */
package com.ralvero.yeyu.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ralvero.yeyu.ui.screens.DevicesScreen

/**
 * The back lambda is remembered per navController, so recompositions reuse one instance.
 */
internal fun DevicesComposable(
    navController: NavHostController
): @Composable (AnimatedContentScope.(NavBackStackEntry) -> Unit) = { entry ->
  val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
  DevicesScreen(
    onBack = onBack
  )
}
