/*
 * Builds the Me tab destination by giving MeScreen one remembered handler per menu entry. Each
 * handler passes navController and a fixed route string to go, and the lambdas are rebuilt only
 * when navController changes.
 */
package com.ralvero.yeyu.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.ralvero.yeyu.data.Reporter
import com.ralvero.yeyu.ui.screens.MeScreen

@Composable
fun AnimatedContentScope.MeDestination(navController: NavHostController) {
    // Routes under "me/" are this tab's sub-pages. They carry no arguments, unlike the moments and
    // scan routes below.
    val onProfile = remember(navController) { { go(navController, "me/profile") } }
    val onAccounts = remember(navController) { { go(navController, "me/accounts") } }
    val onSwitch = remember(navController) { { go(navController, "me/switch") } }
    val onSettings = remember(navController) { { go(navController, "me/settings") } }
    val onCollect = remember(navController) { { go(navController, "me/collect") } }
    val onAbout = remember(navController) { { go(navController, "me/about") } }
    // This is the only handler with an extra step: it records the "open_moments_from_me" event
    // with Reporter before calling go. Its route fixes userId at 0.
    val onMoments = remember(navController) { { Reporter.event("open_moments_from_me"); go(navController, "moments?userId=0") } }
    // The scan route here has an empty mode, unlike the chat list's "scan?mode=friend".
    val onScan = remember(navController) { { go(navController, "scan?mode=") } }
    val onQuickPhrases = remember(navController) { { go(navController, "me/quickPhrases") } }
    val onFont = remember(navController) { { go(navController, "me/font") } }
    // MeScreen gets ten handlers matched by parameter name, so their order here does not matter.
    MeScreen(
        onProfile = onProfile,
        onAccounts = onAccounts,
        onSwitch = onSwitch,
        onSettings = onSettings,
        onCollect = onCollect,
        onAbout = onAbout,
        onMoments = onMoments,
        onScan = onScan,
        onQuickPhrases = onQuickPhrases,
        onFont = onFont,
    )
}
