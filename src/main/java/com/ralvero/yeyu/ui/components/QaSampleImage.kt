/*
 * In debug builds only, inserts a 500×500 single-colour PNG named yt-picker-sample.png into the
 * shared image collection unless one with that name exists. The work is posted to the main looper,
 * so the caller returns before it runs, and runCatching swallows any failure.
 */
package com.ralvero.yeyu.ui.components

import com.ralvero.yeyu.DebugQa

/**
 * 调试构建：若相册中还没有 yt-picker-sample.png，则插入一张 500×500 的纯色 PNG。
 */
fun qaEnsureSampleImage(app: android.content.Context) {
  if (!DebugQa.isDebugBuild()) return
  val handler = android.os.Handler(android.os.Looper.getMainLooper())
  handler.post {
    runCatching {
      val collection = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI
      // Matching is by display name alone. A null cursor counts as not found, and once the row
      // exists, later calls do nothing.
      val exists = app.contentResolver.query(
        collection,
        arrayOf(android.provider.MediaStore.Images.Media._ID),
        "${android.provider.MediaStore.Images.Media.DISPLAY_NAME}=?",
        arrayOf("yt-picker-sample.png"),
        null,
      )?.use { it.moveToFirst() } ?: false
      if (exists) return@post

      val values = android.content.ContentValues().apply {
        put(android.provider.MediaStore.Images.Media.DISPLAY_NAME, "yt-picker-sample.png")
        put(android.provider.MediaStore.Images.Media.MIME_TYPE, "image/png")
        put(android.provider.MediaStore.Images.Media.RELATIVE_PATH, "Pictures")
      }
      val uri = app.contentResolver.insert(collection, values) ?: return@runCatching
      val bmp = android.graphics.Bitmap.createBitmap(500, 500, android.graphics.Bitmap.Config.ARGB_8888)
      bmp.eraseColor(android.graphics.Color.rgb(74, 123, 224))
      // PNG is lossless, so the quality argument of 100 has no effect.
      app.contentResolver.openOutputStream(uri)?.use { bmp.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, it) }
    }
  }
}
