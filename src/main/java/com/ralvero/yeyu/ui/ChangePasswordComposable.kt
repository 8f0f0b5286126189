/*
 * Supplies the navigation destination content for ChangePasswordScreen, whose only action pops the
 * back stack.
 */
package com.ralvero.yeyu.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ralvero.yeyu.ui.screens.ChangePasswordScreen

/**
 * Remembering the back lambda per navController keeps the same instance across recompositions of
 * this destination.
 */
internal fun ChangePasswordComposable(
    navController: NavHostController
): @Composable (AnimatedContentScope.(NavBackStackEntry) -> Unit) = { entry ->
  val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
  ChangePasswordScreen(
    onBack = onBack
  )
}
