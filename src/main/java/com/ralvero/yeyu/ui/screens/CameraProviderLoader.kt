package com.ralvero.yeyu.ui.screens

import androidx.camera.lifecycle.ProcessCameraProvider
import com.google.common.util.concurrent.ListenableFuture

/**
 * Loads the camera provider via the ListenableFuture
 */
class CameraProviderLoader(
    private val cameraProviderFuture: ListenableFuture<ProcessCameraProvider>
) {
    /**
     * get() blocks the calling thread until the provider is ready, and rethrows a failed load
     * wrapped in ExecutionException.
     */
    suspend fun load(): ProcessCameraProvider = cameraProviderFuture.get()
}
