/*
 * Navigation destination for the settings screen, mapping each entry to a route and reading the
 * launching activity's intent data for QA deep links. Data containing qaFeedback=1 passes a
 * feedback route to the screen. Data exactly equal to the QA logout link pushes the logout page
 * once, after settings first composes.
 */
package com.ralvero.yeyu.ui

import android.app.Activity
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ralvero.yeyu.ui.screens.SettingsScreen

@Composable
fun AnimatedContentScope.SettingsRoute(navController: NavHostController, backStackEntry: NavBackStackEntry) {
    val context = LocalContext.current
    // This is null when the context is not an Activity or the intent carries no data.
    val data = (context as? Activity)?.intent?.dataString
    val feedbackRoute = if (data?.contains("qaFeedback=1") == true) "feedback" else null
    SettingsScreen(
        onBack = { navController.popBackStack() },
        onOpenFont = { navController.navigate("me/font") },
        onOpenAbout = { navController.navigate("me/about") },
        onOpenLogout = { navController.navigate("logout") },
        onOpenAccounts = { go(navController, "me/accounts") },
        onOpenProfile = { go(navController, "me/profile") },
        feedbackRoute = feedbackRoute
    )
    // The QA logout deep link jumps straight from settings to the logout page, once per settings
    // page: back from the logout page stays on settings.
    var qaLogoutShown by rememberSaveable { mutableStateOf(false) }
    // Keyed on Unit, this effect runs when the route enters composition, not on each
    // recomposition.
    LaunchedEffect(Unit) {
        val link = (context as? Activity)?.intent?.dataString
        if (link == "talktool://qa/logout") {
            val cur = navController.currentDestination
            // The route check skips the jump if another destination is already current.
            if (cur?.route == "me/settings" && !qaLogoutShown) { qaLogoutShown = true; navController.navigate("logout") }
        }
    }
}
