/*
 * Renders the forgot-password destination. It passes the shared auth phone, read through
 * getAuthPhone, and a back action that pops the navigation stack.
 */
package com.ralvero.yeyu.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ralvero.yeyu.ui.screens.ForgotPasswordScreen

internal class AuthNavForgotContent(
    private val navController: NavHostController,
    private val phone: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val p = getAuthPhone(phone)
        // Keying on navController reuses the same lambda across recompositions and replaces it
        // only when the controller changes.
        val onBack = remember<() -> Unit>(navController) {
            { navController.popBackStack() }
        }
        ForgotPasswordScreen(p, onBack)
    }
}
