/*
 * Renders the first-profile setup destination. Skipping enters main directly. Submitting sends the
 * profile through Session.updateProfile and enters main from its callback, ignoring the value that
 * callback receives. Both paths read the phone from the shared auth state at the moment they are
 * called.
 */
package com.ralvero.yeyu.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import com.ralvero.yeyu.data.AppState
import com.ralvero.yeyu.data.Session
import com.ralvero.yeyu.ui.screens.ProfileSetupScreen

internal class AuthNavProfileContent(
    private val phone: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val onEnter = remember { { AppState.enterMain(getAuthPhone(phone)) } }
        val onProfileSubmit = remember {
            { n: String, em: String, gender: Int, bd: String ->
                Session.updateProfile(n, em, gender, bd) { _ ->
                    AppState.enterMain(getAuthPhone(phone))
                }
            }
        }
        ProfileSetupScreen(onEnter, null, onProfileSubmit)
    }
}
