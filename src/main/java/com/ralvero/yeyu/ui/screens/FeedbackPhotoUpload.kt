/*
 * Uploads a feedback photo, caches its bitmap under the media address, appends the returned string
 * to the image list and clears the uploading flag.
 */
package com.ralvero.yeyu.ui.screens

import android.graphics.Bitmap

import androidx.compose.runtime.MutableState

import com.ralvero.yeyu.data.Api
import com.ralvero.yeyu.data.ApiService
import com.ralvero.yeyu.ui.components.putCachedBitmap

internal suspend fun uploadFeedbackPhoto(
    bytes: ByteArray,
    bmp: Bitmap?,
    images: MutableState<List<String>>,
    uploading: MutableState<Boolean>,
) {
    // A null result becomes ApiException code 0, which skips every step below.
    val s = ApiService.photoUpload(bytes) ?: throw Api.ApiException(0, "图片上传失败")
    if (bmp != null) {
        // 以完整媒体地址为键缓存本地位图
        putCachedBitmap(Api.mediaUrl(s) ?: s, bmp)
    }
    images.value = images.value + s
    uploading.value = false
}
