/*
 * Copies a fetched real-name status into three screen state holders; loadRealname calls it through
 * runBlock.
 */
package com.ralvero.yeyu.ui.screens

import androidx.compose.runtime.MutableState
import com.ralvero.yeyu.data.ApiService

internal fun applyRealnameStatus(
    s: ApiService.RealnameStatus,
    statusState: MutableState<Int>, name: MutableState<String>, maskedId: MutableState<String>
) {
    statusState.value = s.status
    name.value = s.maskedName
    maskedId.value = s.idCard
}
