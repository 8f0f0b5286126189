package com.ralvero.yeyu.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ralvero.yeyu.ui.screens.NewsDetailScreen

@Composable
fun AnimatedContentScope.NewsDetailDestination(navController: NavHostController, entry: NavBackStackEntry) {
    // A missing or non-numeric id becomes 0L, so the screen gets postId 0 rather than the route
    // failing.
    val id = entry.arguments?.getString("id")?.toLongOrNull() ?: 0L
    val onBack = remember<() -> Unit>(navController) { { navController.popBackStack() } }
    NewsDetailScreen(postId = id, onBack = onBack)
}
