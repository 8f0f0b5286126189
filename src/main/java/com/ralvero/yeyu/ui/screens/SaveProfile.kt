/*
 * Sends profile edits with a trimmed signature, refreshes the session's profile, then runs
 * profileSaved through runBlock.
 */
package com.ralvero.yeyu.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.ralvero.yeyu.data.ApiService
import com.ralvero.yeyu.data.Session

internal suspend fun saveProfile(
    nickname: String, emoji: String,
    sign: MutableState<String>, context: Context,
    onBack: () -> Unit, saving: MutableState<Boolean>,
    runBlock: suspend (suspend () -> Unit) -> Unit
) {
    val bio = sign.value.trim()
    ApiService.updateProfile(Session.profileBody(nickname = nickname, signature = bio, emoji = emoji))
    Session.refreshMe()
    // Reached only when both calls above return normally; a thrown error skips it and leaves
    // saving unchanged.
    runBlock { profileSaved(context, onBack, saving) }
}
