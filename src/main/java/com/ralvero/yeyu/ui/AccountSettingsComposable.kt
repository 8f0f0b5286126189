/*
 * Builds the navigation destination content for the account settings screen, mapping each of its
 * callbacks to a pop or a navigate on the given controller.
 */
package com.ralvero.yeyu.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ralvero.yeyu.ui.screens.AccountSettingsScreen

/**
 * remember keyed on navController gives the screen the same lambda instances across
 * recompositions; the logout lambda needs no key because doLogout doesn't take the controller.
 */
internal fun AccountSettingsComposable(
    navController: NavHostController
): @Composable (AnimatedContentScope.(NavBackStackEntry) -> Unit) = { entry ->
  val onBack: () -> Unit = remember(navController) { { navController.popBackStack() } }
  val onRequestSwitch: () -> Unit = remember(navController) { { navController.navigate("me/switch") } }
  val onRequestRelogin: () -> Unit = remember(navController) { { navController.navigate("me/switch") } }
  val onToDevices: () -> Unit = remember(navController) { { navController.navigate("me/devices") } }
  val onToChangePassword: () -> Unit = remember(navController) { { navController.navigate("me/pwd") } }
  val onLogout: () -> Unit = remember { { doLogout() } }
  AccountSettingsScreen(
    onBack = onBack,
    onRequestSwitch = onRequestSwitch,
    onRequestRelogin = onRequestRelogin,
    onToDevices = onToDevices,
    onToChangePassword = onToChangePassword,
    onLogout = onLogout
  )
}
