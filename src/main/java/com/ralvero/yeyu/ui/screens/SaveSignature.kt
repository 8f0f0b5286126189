/*
 * Sends the signature as a profile update, refreshes the session profile, then lets scope run the
 * toast that also clears openSheet and closes the sheet.
 */
package com.ralvero.yeyu.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.ralvero.yeyu.data.ApiService
import com.ralvero.yeyu.data.Session

internal suspend fun saveSignature(
    signature: String,
    context: Context,
    openSheet: MutableState<String>,
    scope: suspend (suspend () -> Unit) -> Unit
) {
    ApiService.updateProfile(Session.profileBody(signature = signature))
    Session.refreshMe()
    scope { signatureSavedToast(context, openSheet) }
}
