/*
 * Saves the image at a URL to the gallery, using a cached full bitmap when there is one, then
 * clears the busy flag and shows a result toast on the main thread.
 */
package com.ralvero.yeyu.ui.components

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private suspend fun saveCurrentImage(
    url: String,
    ctx: Context,
    saving: MutableState<Boolean>
) {
    // Any exception from loading or saving counts as a failure.
    val ok = runCatching {
        val bmp = ImageLoader.cachedFull(url) ?: ImageLoader.load(ctx, url, false)
        bmp != null && saveBitmapToGallery(ctx, bmp)
    }.getOrDefault(false)
    withContext(Dispatchers.Main) {
        saving.value = false
        Toast.makeText(ctx, if (ok) "已保存到相册" else "保存失败", Toast.LENGTH_SHORT).show()
    }
}
