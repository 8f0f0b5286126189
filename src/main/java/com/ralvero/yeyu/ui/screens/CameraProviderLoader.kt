package com.ralvero.yeyu.ui.screens

import androidx.camera.lifecycle.ProcessCameraProvider
import com.google.common.util.concurrent.ListenableFuture
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Loads the camera provider via the ListenableFuture
 */
class CameraProviderLoader(
    private val cameraProviderFuture: ListenableFuture<ProcessCameraProvider>
) {
    /**
     * get() blocks until the provider is ready, so it waits on the IO dispatcher; a failed load is
     * rethrown wrapped in ExecutionException.
     */
    suspend fun load(): ProcessCameraProvider = withContext(Dispatchers.IO) { cameraProviderFuture.get() }
}
