/*
 * Uploads one compressed JPEG, then uses the supplied runner to store the returned URL under idx
 * and decrement the pending-upload count.
 */
package com.ralvero.yeyu.ui.screens

import androidx.compose.runtime.MutableState
import com.ralvero.yeyu.data.ApiService

internal class UploadPickerBlock(
    private val compressed: ByteArray,
    private val idx: Int,
    private val uploads: MutableState<Map<Int, String>>,
    private val uploadingCount: MutableState<Int>
) : suspend (suspend (suspend () -> Unit) -> Unit) -> Unit {
    // function runs the given block elsewhere (e.g. on the main thread) to update the state
    override suspend fun invoke(function: suspend (suspend () -> Unit) -> Unit) {
        // A null result throws here, so the state update never runs and uploadingCount keeps its
        // value.
        val url = ApiService.uploadMedia(compressed, "moment_${System.currentTimeMillis()}.jpg", "image/jpeg")
            ?: throw IllegalStateException("上传失败")
        function {
            // Because the map is keyed by idx, a repeated upload replaces the earlier URL.
            uploads.value = uploads.value + (idx to url)
            uploadingCount.value -= 1
        }
    }
}
