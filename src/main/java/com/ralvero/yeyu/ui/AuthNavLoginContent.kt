/*
 * Builds the login destination and connects its four callbacks to navigation and authentication.
 * The two phone paths store the number in the shared phone state and set Session.loginPhoneArea
 * before navigating to sms. The password path calls AuthFlow.passwordLogin and, on success, stores
 * the phone and hands the result to authGoMain.
 */
package com.ralvero.yeyu.ui

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ralvero.yeyu.data.Api
import com.ralvero.yeyu.data.AuthFlow
import com.ralvero.yeyu.data.Session
import com.ralvero.yeyu.ui.components.showToast
import com.ralvero.yeyu.ui.screens.LoginScreen

internal class AuthNavLoginContent(
    private val navController: NavHostController,
    private val context: Context,
    private val phone: MutableState<String>,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // The prefill is blank when Api.rememberPhone is off. Otherwise it is loginPhone, falling
        // back to lastPhone when loginPhone is blank.
        val prefill = if (Api.rememberPhone) Api.loginPhone.ifBlank { Api.lastPhone } else ""
        val onSendSms = remember(prefill, navController) {
            {
                setAuthPhone(phone, prefill)
                // This path always sets the area to +86, while onPhoneSubmit takes the area from
                // the screen.
                Session.loginPhoneArea = "+86"
                // The non-inclusive popUpTo keeps login but drops anything above it, so back from
                // sms returns to login.
                navController.navigate("sms") { popUpTo("login") { inclusive = false } }
            }
        }
        val onPhoneSubmit = remember(navController) {
            { p: String, area: String ->
                setAuthPhone(phone, p)
                Session.loginPhoneArea = area
                navController.navigate("sms") { popUpTo("login") { inclusive = false } }
            }
        }
        val onPasswordSubmit = remember(context) {
            { p: String, pwd: String ->
                AuthFlow.passwordLogin(p, pwd) { result, err ->
                    if (err != null) {
                        // On an error the message is only toasted, and the phone state is left
                        // unchanged.
                        showToast(context, err)
                    } else if (result != null) {
                        setAuthPhone(phone, p)
                        authGoMain(phone, result)
                    }
                }
            }
        }
        val onForgotPassword = remember(navController) {
            { navController.navigate("forgot") }
        }
        LoginScreen(prefill, onSendSms, onPhoneSubmit, onPasswordSubmit, onForgotPassword)
    }
}
