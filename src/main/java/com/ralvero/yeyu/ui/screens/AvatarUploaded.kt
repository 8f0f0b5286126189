/*
 * After an avatar upload, shows the new URL on screen, patches it into the stored account, and
 * confirms with a toast.
 */
package com.ralvero.yeyu.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.ralvero.yeyu.data.AccountStore
import com.ralvero.yeyu.ui.components.showToast

internal fun avatarUploaded(url: String, context: Context, avatarUrl: MutableState<String>) {
    avatarUrl.value = url
    AccountStore.patch { copy(avatar = url) }
    showToast(context, "头像已更新")
}
