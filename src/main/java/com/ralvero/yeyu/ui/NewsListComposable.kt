/*
 * Returns the navigation destination content for the news list: back pops the stack, and opening a
 * post navigates to that post's route.
 */
package com.ralvero.yeyu.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ralvero.yeyu.ui.screens.NewsListScreen

/**
 * The id goes straight into the route, e.g. 42 becomes "news/42"; both lambdas are remembered per
 * navController.
 */
internal fun NewsListComposable(
    navController: NavHostController
): @Composable (AnimatedContentScope.(NavBackStackEntry) -> Unit) = { entry ->
  val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
  val onToNews: (Long) -> Unit = remember(navController) { { id: Long ->
    navController.navigate("news/$id")
  } }
  NewsListScreen(
    onBack = onBack,
    onOpenPost = onToNews
  )
}
