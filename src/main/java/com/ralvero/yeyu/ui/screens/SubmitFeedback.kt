/*
 * Posts the feedback's content, contact, type and images, then lets scope run a toast that clears
 * openSheet and picks its message by type.
 */
package com.ralvero.yeyu.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.ralvero.yeyu.data.ApiService

internal suspend fun submitFeedback(
    content: String,
    contact: String,
    type: String,
    images: String,
    context: Context,
    openSheet: MutableState<String>,
    scope: suspend (suspend () -> Unit) -> Unit
) {
    ApiService.feedback(content, contact, type, images)
    scope { feedbackToast(context, type, openSheet) }
}
