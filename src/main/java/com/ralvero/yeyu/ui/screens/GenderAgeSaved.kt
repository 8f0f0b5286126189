/*
 * Shows a saved toast, then invokes onBack.
 */
package com.ralvero.yeyu.ui.screens

import android.content.Context
import com.ralvero.yeyu.ui.components.showToast

suspend fun genderAgeSaved(context: Context, onBack: () -> Unit) {
    showToast(context, "已保存"); onBack()
}
