package com.ralvero.yeyu.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.ralvero.yeyu.ui.components.showToast

/**
 * Clears openSheet, then shows the signature-saved toast.
 */
internal suspend fun signatureSavedToast(context: Context, openSheet: MutableState<String>) {
    // An empty string closes whichever sheet openSheet currently selects.
    openSheet.value = ""
    showToast(context, "个性签名已保存")
}
