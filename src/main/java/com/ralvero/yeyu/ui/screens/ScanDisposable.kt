/*
 * Ends a camera scan when the enclosing Compose DisposableEffect leaves composition. It raises the
 * shared found flag, detaches the image analyzer, and unbinds every camera use case if the
 * provider has finished loading.
 */
package com.ralvero.yeyu.ui.screens

import androidx.camera.core.ImageAnalysis
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import com.google.common.util.concurrent.ListenableFuture
import java.util.concurrent.atomic.AtomicBoolean

/**
 * DisposableEffectResult adapter that stops scanning when disposed
 */
class ScanDisposable(
    private val found: AtomicBoolean,
    private val scope: DisposableEffectScope,
    private val cameraProviderFuture: ListenableFuture<ProcessCameraProvider>,
    private val analysis: ImageAnalysis
) : DisposableEffectResult {
    override fun dispose() {
        // The flag is raised before teardown, so code sharing this AtomicBoolean treats the scan
        // as finished.
        found.set(true)
        try { analysis.clearAnalyzer() } catch (_: Throwable) {}
        // Unbinding happens only once the future is done, so get() returns at once instead of
        // blocking disposal. Errors from either step are swallowed so dispose() does not throw.
        if (cameraProviderFuture.isDone) {
            try {
                cameraProviderFuture.get().unbindAll()
            } catch (_: Throwable) {}
        }
    }
}
