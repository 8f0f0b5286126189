/*
 * Sends gender and birthday to the profile API, reloads the session user, then runs the saved
 * callback through ui.
 */
package com.ralvero.yeyu.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.ralvero.yeyu.data.ApiService
import com.ralvero.yeyu.data.Session

/** 保存：更新性别（1/2/0）与生日，刷新 Session 后提示 */
internal suspend fun saveGenderAge(
    gender: MutableState<Int>,
    birthday: MutableState<String>,
    context: Context,
    onBack: () -> Unit,
    ui: suspend (suspend () -> Unit) -> Unit,
) {
    // A blank birthday is sent as null, not as an empty string.
    ApiService.updateProfile(Session.profileBody(
        gender = gender.value,
        birthday = birthday.value.takeIf { it.isNotBlank() },
    ))
    Session.refreshMe()
    ui { genderAgeSaved(context, onBack) }
}
