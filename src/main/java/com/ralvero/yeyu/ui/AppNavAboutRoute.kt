/*
 * Renders the about screen for its navigation destination; its only action pops one back stack
 * entry, returning to whatever screen opened it.
 */
package com.ralvero.yeyu.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ralvero.yeyu.ui.screens.AboutScreen

@Composable
internal fun AnimatedContentScope.AppNavAboutRoute(navController: NavHostController, entry: NavBackStackEntry) {
            AboutScreen(onBack = { navController.popBackStack() })
}
