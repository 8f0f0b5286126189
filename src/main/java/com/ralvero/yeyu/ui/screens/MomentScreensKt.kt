package com.ralvero.yeyu.ui.screens

import android.content.Context
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.ralvero.yeyu.data.Api
import com.ralvero.yeyu.data.MediaPicker
import com.ralvero.yeyu.ui.components.showToast

// Small state readers and writers for the publish form, plus the callbacks
// that handle a picked photo and a failed upload.

internal fun readContent(state: MutableState<String>): String = state.value

internal fun readLocation(state: MutableState<String>): String = state.value

internal fun readVisibility(state: MutableState<Int>): Int = state.value

private fun writeVisibility(state: MutableState<Int>, value: Int) {
    state.value = value
}

private fun readPhotos(state: MutableState<List<String>>): List<String> = state.value

internal fun readPhotoIds(state: MutableState<Map<Int, String>>): Map<Int, String> = state.value

internal fun readUploading(state: MutableState<Int>): Int = state.value

internal fun writeUploading(state: MutableState<Int>, value: Int) {
    state.value = value
}

internal fun readPublishing(state: MutableState<Boolean>): Boolean = state.value

internal fun writePublishing(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readShowVisibilityMenu(state: MutableState<Boolean>): Boolean = state.value

private fun writeShowVisibilityMenu(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readShowLocationDialog(state: MutableState<Boolean>): Boolean = state.value

private fun writeShowLocationDialog(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

private fun readTopic(state: MutableState<String>): String = state.value

private fun onPhotoPicked(
    context: android.content.Context,
    photos: MutableState<List<String>>,
    uploading: MutableState<Int>,
    photoMap: MutableState<Map<Int, String>>,
    uri: Uri?
) {
    if (uri == null) return
    // At most 9 photos. A further pick shows a toast and is dropped before any bytes are read.
    if (photos.value.size >= 9) {
        showToast(context, "最多 9 张图片")
        return
    }
    // 从 content URI 读取字节
    val bytes = runCatching {
        context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
    }.getOrNull()
    if (bytes == null) {
        showToast(context, "图片读取失败")
        return
    }
    // The list position before the append becomes this photo's key in photoMap and the index
    // removed on failure, so it must be read before the append below.
    val index = photos.value.size
    // 先加入列表，用 URI 占位
    photos.value = photos.value + uri.toString()
    // Counts uploads in flight. It is lowered again either after a successful upload or in
    // onUploadDone.
    uploading.value++

    // 上传压缩后的图片，压缩失败时使用原图
    val compressed = runCatching { MediaPicker.compress(bytes) }.getOrElse { bytes }
    Api.run({
        // 上传成功后记录该位置对应的图片 ID
        val photoId = Api.uploadPhoto(compressed)
        photoMap.value = photoMap.value + (index to photoId)
        uploading.value--
    }) { result ->
        onUploadDone(context, uploading, photos, index, result)
    }
}

private fun onUploadDone(
    context: android.content.Context,
    uploading: MutableState<Int>,
    photos: MutableState<List<String>>,
    index: Int,
    result: String
) {
    // Balances the increment made in onPhotoPicked before the URI placeholder at index is removed.
    uploading.value--

    // 上传失败 → 从列表中移除该照片
    val newList = photos.value.toMutableList()
    newList.removeAt(index)
    photos.value = newList
    showToast(context, result)
}
