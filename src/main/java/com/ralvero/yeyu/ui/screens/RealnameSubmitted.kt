/*
 * Applies a real-name submission result to screen state and clears the submitting flag;
 * submitRealname calls it through runBlock.
 */
package com.ralvero.yeyu.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.ralvero.yeyu.data.ApiService
import com.ralvero.yeyu.ui.components.showToast

internal fun realnameSubmitted(
    rs: ApiService.RealnameStatus, context: Context,
    submitting: MutableState<Boolean>,
    statusState: MutableState<Int>, inputName: MutableState<String>,
    name: MutableState<String>, maskedId: MutableState<String>
) {
    submitting.value = false
    statusState.value = rs.status
    // A blank masked name falls back to the typed name.
    name.value = rs.maskedName.ifBlank { inputName.value }
    maskedId.value = rs.idCard
    showToast(context, "已提交，审核中")
}
