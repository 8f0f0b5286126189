/*
 * Clears AppState's toast callback when the enclosing DisposableEffect is disposed.
 */
package com.ralvero.yeyu.ui

import androidx.compose.runtime.DisposableEffectResult
import com.ralvero.yeyu.data.AppState

internal class AppNavOnDispose : DisposableEffectResult {
    override fun dispose() {
        AppState.onToast = null
    }
}
