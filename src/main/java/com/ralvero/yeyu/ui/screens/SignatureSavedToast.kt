package com.ralvero.yeyu.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.ralvero.yeyu.ui.components.showToast

/**
 * Clears showQt, then shows the signature-saved toast.
 */
internal suspend fun signatureSavedToast(context: Context, showQt: MutableState<String>) {
    // An empty string closes whichever sheet showQt currently selects.
    showQt.value = ""
    showToast(context, "个性签名已保存")
}
