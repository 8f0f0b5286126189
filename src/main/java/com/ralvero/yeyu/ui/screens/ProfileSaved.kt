/*
 * Ends a profile save: clears the saving flag, shows a confirmation toast, then leaves through
 * onBack.
 */
package com.ralvero.yeyu.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.ralvero.yeyu.ui.components.showToast

internal fun profileSaved(context: Context, onBack: () -> Unit, saving: MutableState<Boolean>) {
    saving.value = false; showToast(context, "资料已保存"); onBack()
}
