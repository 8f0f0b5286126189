/*
 * Loads the URL into a shared bitmap state only while that state is null; a failed load leaves it
 * null, so a later call tries again.
 */
package com.ralvero.yeyu.ui.components

import android.content.Context
import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

private suspend fun loadZoomableBitmap(
    bitmap: MutableState<Bitmap?>,
    ctx: Context,
    url: String
) {
    if (bitmap.value != null) return
    bitmap.value = runCatching { ImageLoader.load(ctx, url, false) }.getOrNull()
}
