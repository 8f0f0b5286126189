/*
 * Connects PlanetScreen to navigation. One remembered handler maps entry routes to app routes, and
 * another opens the support conversation. Both support paths call ConversationStore.openSupport
 * with a callback that gets a conversation or an error. Only onOpenSupport shows the error as a
 * toast.
 */
package com.ralvero.yeyu.ui

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.ralvero.yeyu.data.ConversationStore
import com.ralvero.yeyu.ui.components.showToast
import com.ralvero.yeyu.ui.screens.PlanetScreen

@Composable
fun AnimatedContentScope.PlanetDestination(navController: NavHostController, context: Context) {
    // Maps the routes of planet entries to app destinations
    val onNavigate = remember<(String, String) -> Unit>(navController) {
        { _: String, route: String ->
            when {
                // The first matching branch wins, so the exact and prefix checks all come before
                // the catch-all else.
                route == "news" -> navController.navigate("newsList")
                route.startsWith("post/") -> {
                    // For "post/17", substringAfter gives "17", and the app route becomes
                    // "news/17".
                    val id = route.substringAfter("post/")
                    navController.navigate("news/$id")
                }
                // The suffix is kept as is, so "placeholder/maps" maps to the same route.
                // Unmatched routes are wrapped the same way by the else branch.
                route.startsWith("placeholder/") -> {
                    val feature = route.substringAfter("placeholder/")
                    navController.navigate("placeholder/$feature")
                }
                route == "support" -> {
                    // The error argument is ignored here, so no toast is shown on this path.
                    ConversationStore.openSupport { conv, _ ->
                        if (conv != null) navController.navigate("conversation/${conv.id}")
                    }
                }
                else -> navController.navigate("placeholder/$route")
            }
        }
    }
    // This handler is also keyed on context because the toast uses the context captured when the
    // lambda was created.
    val onOpenSupport = remember<() -> Unit>(navController, context) {
        {
            ConversationStore.openSupport { conv, err ->
                when {
                    conv != null -> navController.navigate("conversation/${conv.id}")
                    // If both conv and err are null, neither branch runs and nothing happens.
                    err != null -> showToast(context, err)
                }
            }
        }
    }
    PlanetScreen(
        onOpen = onNavigate,
        onOpenSupport = onOpenSupport,
    )
}
