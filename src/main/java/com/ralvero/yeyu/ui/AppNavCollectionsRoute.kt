/*
 * Hosts the collections screen: back pops one entry, and choosing an item pushes a news detail
 * route built from the value the screen passes.
 */
package com.ralvero.yeyu.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ralvero.yeyu.ui.screens.CollectionsScreen

@Composable
internal fun AnimatedContentScope.AppNavCollectionsRoute(navController: NavHostController, entry: NavBackStackEntry) {
            CollectionsScreen(
                onBack = { navController.popBackStack() },
                onNews = { navController.navigate("news/$it") },
            )
}
