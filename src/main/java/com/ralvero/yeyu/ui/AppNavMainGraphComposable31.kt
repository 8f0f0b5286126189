package com.ralvero.yeyu.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ralvero.yeyu.ui.screens.QuickPhraseScreen

/** AppNav.kt 第 749 行: QuickPhrase */
internal fun AppNavMainGraphComposable31(
    navController: NavHostController
): @Composable (AnimatedContentScope.(NavBackStackEntry) -> Unit) = { entry ->
  val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
  QuickPhraseScreen(
    onBack = onBack
  )
}
