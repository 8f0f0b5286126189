/*
 * Renders the SMS-code destination with the phone and area recorded by the login screen. An
 * existing user's login result goes to authGoMain. A new user's result is applied through
 * AuthFlow.apply, and the user is then sent to the profile destination. Both back callbacks pop
 * one entry.
 */
package com.ralvero.yeyu.ui

import android.app.Activity
import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ralvero.yeyu.data.ApiService
import com.ralvero.yeyu.data.AuthFlow
import com.ralvero.yeyu.data.Session
import com.ralvero.yeyu.ui.screens.SmsCodeScreen

internal class AuthNavSmsContent(
    private val context: Context,
    private val navController: NavHostController,
    private val phone: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val p = getAuthPhone(phone)
        val loginPhoneArea = Session.loginPhoneArea
        // Reads a code query parameter from the data URI of the launching Activity's intent. The
        // value is empty when the context is not an Activity or the intent has no data.
        val deepLinkCode = (context as? Activity)?.intent?.data?.getQueryParameter("code") ?: ""
        // Only the length is passed on, and exactly six characters counts as complete. For
        // example, code=123456 gives true and code=12345 gives false.
        val codeComplete = deepLinkCode.length == 6
        // A new user keeps the saved session and goes on to the first profile, whose skip or submit
        // enters main.
        val onSuccess = remember(navController) {
            { r: ApiService.LoginResult ->
                if (r.isNewUser) { AuthFlow.apply(r, p.ifBlank { r.phone }); navController.navigate("profile") }
                else authGoMain(phone, r)
            }
        }
        val onBack = remember<() -> Unit>(navController) { { navController.popBackStack() } }
        val onCodeBack = remember<() -> Unit>(navController) { { navController.popBackStack() } }
        SmsCodeScreen(p, loginPhoneArea, onSuccess, onBack, onCodeBack, codeComplete)
    }
}
