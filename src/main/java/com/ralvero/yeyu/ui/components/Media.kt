package com.ralvero.yeyu.ui.components

import android.Manifest
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.*
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.rememberTransformableState
import androidx.compose.foundation.gestures.transformable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.*
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.FileProvider
import com.ralvero.yeyu.data.MediaPicker
import com.ralvero.yeyu.ui.theme.dividerColor
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/* ============ Photo picking / camera ============ */

/** Photo library picker → image bytes. */
@Composable
fun rememberPhotoBytes(onPicked: (ByteArray) -> Unit): () -> Unit =
    rememberPhotoBytesEx { bytes, _ -> onPicked(bytes) }

/** Same, but also hands back the decoded bitmap. */
@Composable
fun rememberPhotoBytesEx(onPicked: (ByteArray, Bitmap) -> Unit): () -> Unit {
    val context = LocalContext.current
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        runCatching {
            val bytes = context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
            if (bytes != null) {
                // Compress before handing the bytes on.
                val out = MediaPicker.compress(bytes)
                onPicked(out, BitmapFactory.decodeByteArray(out, 0, out.size))
            } else showToast(context, "图片读取失败")
        }.onFailure { showToast(context, "图片读取失败") }
    }
    return {
        try {
            // launch throws when no app can handle GetContent.
            launcher.launch("image/*")
        } catch (e: Exception) {
            showToast(context, "无法打开相册")
        }
    }
}

/** Camera capture → image bytes. */
@Composable
fun rememberCameraBytes(onPicked: (ByteArray) -> Unit): () -> Unit =
    rememberCameraBytesEx { bytes, _ -> onPicked(bytes) }

/** Same, but also hands back the decoded bitmap. */
@Composable
fun rememberCameraBytesEx(onPicked: (ByteArray, Bitmap) -> Unit): () -> Unit {
    val context = LocalContext.current
    // The callback only gets a success flag, so the target file is kept here between launch and
    // result, saved with the activity in case it is recreated while the camera is open.
    val pendingFile = rememberSaveable { mutableStateOf<File?>(null) }
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { ok ->
        val file = pendingFile.value
        // Cleared before processing so a later result never reuses this file.
        pendingFile.value = null
        if (ok && file != null && file.exists()) {
            runCatching {
                val out = MediaPicker.compress(file.readBytes())
                onPicked(out, BitmapFactory.decodeByteArray(out, 0, out.size))
            }.onFailure { showToast(context, "照片处理失败") }
        }
        // Deleted on success, cancel and failure alike, so cache/camera doesn't accumulate shots.
        file?.delete()
    }
    return {
        val dir = File(context.cacheDir, "camera").apply { mkdirs() }
        val file = File(dir, "shot_${System.currentTimeMillis()}.jpg")
        // Must be set before launch because the result callback reads it.
        pendingFile.value = file
        // The authority has to match the FileProvider declared in the manifest, and the camera
        // directory must be covered by its paths, or getUriForFile throws.
        val uri = FileProvider.getUriForFile(context, "com.ralvero.yeyu.fileprovider", file)
        try { launcher.launch(uri) } catch (e: Exception) { showToast(context, "没有可用的相机") }
    }
}

/* ============ Image loading (URL → Bitmap, memory-cached) ============ */
// Backed by [ImageLoader].

/** Cached full bitmap for a key, or null. */
fun cachedBitmap(key: String): Bitmap? = ImageLoader.cachedFull(key)

/** Store a full bitmap in the cache under [key]. */
fun putCachedBitmap(key: String, bmp: Bitmap) {
    ImageLoader.put(key, bmp)
}

/** Network image: shows a subtle pulsing placeholder while loading. */
@Composable
fun NetImage(
    url: String,
    modifier: Modifier = Modifier,
    cornerRadius: Dp = 8.dp,
    placeholder: String = "🖼",
    onClick: (() -> Unit)? = null,
    // Hides the placeholder text; a failed load is retried automatically a couple of times.
    quietFail: Boolean = false,
    /** Decode size hint. Null or below 160.dp loads a thumbnail-sized bitmap; 160.dp and above
     *  loads the full-size bitmap. */
    maxSize: Dp? = null,
    fade: Boolean = true,
    /** Crop-fill. False = Fit inside the given bounds. */
    crop: Boolean = true,
) {
    val context = LocalContext.current
    // Load attempts; bumping it re-runs the loader.
    var failTick by remember(url) { mutableStateOf(0) }
    var failed by remember(url) { mutableStateOf(false) }
    // Only fetch plausible targets (http(s) URLs, data URIs, local paths).
    val fetchable = remember(url) {
        // toHttpUrlOrNull accepts only http and https, so other schemes are never fetched.
        url.toHttpUrlOrNull() != null || url.startsWith("data:image/") || url.startsWith("/")
    }

    // Small or unset sizes load a thumbnail instead of the full-size bitmap.
    val thumb = maxSize == null || maxSize < 160.dp
    val loaded by produceState(initialValue = ImageLoader.cachedFull(url), url, failTick) {
        // Only the cached full-size bitmap is checked up front; thumbnails always go through
        // ImageLoader.load. The state outlives a url change, so the old url's bitmap is dropped first.
        value = ImageLoader.cachedFull(url)
        if (value != null || url.isBlank() || !fetchable) return@produceState
        var bmp: Bitmap? = null
        // Two attempts per run, 600 ms apart. The delay also follows the second failure, so a dead
        // URL takes two loads plus 1.2 s before failed is set.
        repeat(2) {
            // return@repeat only skips this iteration, so it acts as a continue once a bitmap is
            // in hand.
            if (bmp != null) return@repeat
            bmp = runCatching { ImageLoader.load(context, url, thumb) }.getOrNull()
            if (bmp == null) delay(600)
        }
        if (bmp == null) {
            failed = true
            // Quiet images retry a failed load a couple of times on their own.
            if (quietFail && failTick < 2) { delay(1500); failTick++ }
        } else {
            failed = false
        }
        value = bmp
    }
    // With fade off, the zero-length tween makes the image appear at full alpha at once.
    val fadeAlpha by animateFloatAsState(
        if (loaded != null) 1f else 0f,
        tween(if (fade) 180 else 0), label = "imgFade",
    )
    // The caller's onClick is attached only to the loaded image; while loading, the placeholder's
    // own click handles retries instead.
    val clickMod = if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier
    if (loaded != null) {
        Image(
            bitmap = loaded!!.asImageBitmap(),
            contentDescription = null,
            modifier = modifier.clip(RoundedCornerShape(cornerRadius)).then(clickMod),
            contentScale = if (crop) ContentScale.Crop else ContentScale.Fit,
            alpha = fadeAlpha,
        )
    } else {
        val pulse = rememberInfiniteTransition(label = "imgPulse")
        val a by pulse.animateFloat(
            initialValue = 0.45f, targetValue = 0.85f,
            animationSpec = infiniteRepeatable(tween(900), RepeatMode.Reverse), label = "ph",
        )
        // After a failure the placeholder stays tappable for a manual retry, up to a limit.
        val canTapRetry = failed && failTick < 5
        // A URL that isn't fetchable never sets failed, so it falls to the last branch: the final
        // failure text with tapping disabled.
        val label = when { !failed && fetchable -> placeholder; failed && failTick < 5 -> "加载失败，点击重试"; else -> "图片加载失败" }
        Box(
            modifier = modifier
                .clip(RoundedCornerShape(cornerRadius))
                .background(dividerColor.copy(alpha = if (failed || quietFail) 1f else a))
                .clickable(enabled = canTapRetry) { failTick++ },
            contentAlignment = Alignment.Center,
        ) {
            // Quiet images show no text in the placeholder.
            if (!quietFail) {
                Text(
                    label,
                    color = Color(0xFF6B7280),
                    fontSize = if (failed) 13.sp else 22.sp,
                )
            }
        }
    }
}

/**
 * Network image sized to its natural aspect ratio (clamped to 0.6–2), taken from the cached
 * intrinsic size or from one load. Uses [defaultRatio] until the ratio is known.
 */
@Composable
fun AspectImage(
    url: String,
    modifier: Modifier = Modifier,
    cornerRadius: Dp = 10.dp,
    defaultRatio: Float = 1.7f,
    onClick: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    // Width over height, e.g. 1200×800 gives 1.5.
    var ratio by remember(url) { mutableStateOf(ImageLoader.intrinsicSize(url)?.let { it.first.toFloat() / it.second }) }
    LaunchedEffect(url) {
        if (ratio != null) return@LaunchedEffect
        // Same fetchable rule as NetImage; anything else keeps defaultRatio.
        if (url.isBlank() || (url.toHttpUrlOrNull() == null && !url.startsWith("data:image/") && !url.startsWith("/"))) return@LaunchedEffect
        // Load once to read the natural ratio.
        runCatching { ImageLoader.load(context, url, false) }.getOrNull()?.let {
            ratio = it.width.toFloat() / it.height
        }
    }
    // The clamp keeps extreme images usable, e.g. 3000×1000 (ratio 3) is shown at 2.
    Box(
        modifier = modifier.aspectRatio((ratio ?: defaultRatio).coerceIn(0.6f, 2f)),
        contentAlignment = Alignment.TopStart,
    ) {
        // 1080.dp selects the full-size bitmap, the same kind loaded above for the ratio.
        NetImage(
            url = url,
            modifier = Modifier.fillMaxSize(),
            cornerRadius = cornerRadius,
            onClick = onClick,
            maxSize = 1080.dp,
            fade = true,
        )
    }
}

/* ============ Zoomable image viewer ============ */
// Full-screen pager of images; each page can be pinch-zoomed and panned.

@OptIn(ExperimentalFoundationApi::class) // transformable's canPan
@Composable
fun ZoomableImageViewer(
    urls: List<String>,
    startIndex: Int,
    onDismiss: () -> Unit,
) {
    // Also required for the pager below: coerceIn(0, -1) would throw on an empty list.
    if (urls.isEmpty()) return
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        DialogBackHandler(onDismiss)
        // An out-of-range start is clamped, e.g. startIndex 7 with 3 URLs opens page 2.
        val pagerState = rememberPagerState(
            initialPage = startIndex.coerceIn(0, urls.size - 1),
            pageCount = { urls.size },
        )
        // Zoom and offset reset whenever the current page changes.
        val zoomState = remember(pagerState.currentPage) { mutableStateOf(1f) }
        val offsetState = remember(pagerState.currentPage) { mutableStateOf(Offset.Zero) }

        // 保存当前图片到相册；保存中时不重复触发。
        val context = LocalContext.current
        val scope = rememberCoroutineScope()
        val saving = remember { mutableStateOf(false) }
        val writePerm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
            if (!ok) showToast(context, "未授予存储权限，无法保存")
        }
        // Saves the image on the current page to the gallery.
        fun saveCurrent() {
            // Ignores taps while a save is running.
            if (saving.value) return
            val url = urls.getOrNull(pagerState.currentPage) ?: return
            // Saving to the shared gallery on API ≤ 28 needs WRITE_EXTERNAL_STORAGE (runtime).
            if (Build.VERSION.SDK_INT <= 28 &&
                context.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
            ) {
                // The callback only reports a denial, so after granting the user has to tap save
                // again.
                writePerm.launch(Manifest.permission.WRITE_EXTERNAL_STORAGE); return
            }
            // Set before the coroutine starts so a second tap can't start another save in between.
            saving.value = true
            scope.launch(Dispatchers.IO) {
                val ok = runCatching {
                    // Saves the full-size bitmap; a null load counts as a failure.
                    ImageLoader.load(context, url, false)?.let { saveBitmapToGallery(context, it) } ?: false
                }.getOrDefault(false)
                // State and toast updates go back to the main thread.
                withContext(Dispatchers.Main) {
                    saving.value = false
                    showToast(context, if (ok) "已保存到相册" else "保存失败")
                }
            }
        }

        Box(Modifier.fillMaxSize().background(Color.Black)) {
            HorizontalPager(state = pagerState, modifier = Modifier.fillMaxSize()) { page ->
                Box(
                    Modifier
                        .fillMaxSize()
                        .pointerInput(onDismiss) {
                            // A tap anywhere on the page closes the viewer.
                            detectTapGestures(onTap = { onDismiss() })
                        }
                        // A one-finger drag at 1x is left to the pager, so a swipe turns the page.
                        .transformable(
                            rememberTransformableState { zoom, pan, _ ->
                                zoomState.value = (zoomState.value * zoom).coerceAtLeast(1f)
                                // Back at 1x the pan is dropped, so the image recentres.
                                offsetState.value = if (zoomState.value > 1f) offsetState.value + pan else Offset.Zero
                            },
                            canPan = { zoomState.value > 1f },
                        ),
                    contentAlignment = Alignment.Center,
                ) {
                    NetImage(
                        url = urls[page],
                        modifier = Modifier
                            .fillMaxWidth()
                            .graphicsLayer {
                                scaleX = zoomState.value
                                scaleY = zoomState.value
                                translationX = offsetState.value.x
                                translationY = offsetState.value.y
                            },
                        cornerRadius = 0.dp,
                        maxSize = 1080.dp,
                        crop = false,
                    )
                }
            }
            // Page indicator when more than one image.
            if (urls.size > 1) {
                Text(
                    "${pagerState.currentPage + 1}/${urls.size}",
                    modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 48.dp),
                    color = Color.White,
                    fontSize = 13.sp,
                )
            }
            // 保存：把当前看的图存到系统相册。须排在分页器之后，才能盖在它上面接住点击。
            Text(
                if (saving.value) "保存中…" else "保存",
                modifier = Modifier.align(Alignment.BottomEnd)
                    .windowInsetsPadding(WindowInsets.navigationBars)
                    .padding(end = 20.dp, bottom = 28.dp)
                    .background(Color(0x66000000), RoundedCornerShape(16.dp))
                    .clickable(enabled = !saving.value) { saveCurrent() }
                    .padding(horizontal = 16.dp, vertical = 8.dp),
                color = Color.White, fontSize = 14.sp,
            )
            // Top-right dismiss.
            Text(
                "✕",
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .windowInsetsPadding(WindowInsets.statusBars)
                    .padding(16.dp)
                    .clickable(onClick = onDismiss),
                color = Color.White,
                fontSize = 22.sp,
            )
        }
    }
}

/** 写入系统相册。API 29+ 经 MediaStore 写到 Pictures 下的相册目录；更低写公共目录后登记到
 *  MediaStore（调用方需先拿到 WRITE_EXTERNAL_STORAGE）。返回是否成功。 */
fun saveBitmapToGallery(context: Context, bitmap: Bitmap): Boolean {
    val name = "yeyu_${System.currentTimeMillis()}.jpg"
    // Q is API 29, matching the ≤ 28 permission check in saveCurrent.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val values = ContentValues().apply {
            put(MediaStore.Images.Media.DISPLAY_NAME, name)
            put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/椰屿聊天")
        }
        // A failed insert means nothing was written.
        val uri = context.contentResolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values)
            ?: return false
        // A null stream counts as failure; otherwise the result is compress's own result.
        context.contentResolver.openOutputStream(uri)?.use {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it)
        } ?: false
    } else {
        // The legacy path catches its own I/O errors; success also requires the MediaStore insert
        // to return a row.
        runCatching {
            @Suppress("DEPRECATION")
            val dir = android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES)
                .resolve("椰屿聊天").apply { mkdirs() }
            val file = File(dir, name)
            FileOutputStream(file).use { bitmap.compress(Bitmap.CompressFormat.JPEG, 95, it) }
            val values = ContentValues().apply {
                @Suppress("DEPRECATION")
                put(MediaStore.Images.Media.DATA, file.absolutePath)
                put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg")
            }
            context.contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values) != null
        }.getOrDefault(false)
    }
}

/** A simple single-choice dialog (action sheet stand-in). */
@Composable
fun ChoiceDialog(
    title: String,
    options: List<String>,
    onPick: (Int) -> Unit,
    onDismiss: () -> Unit,
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss) { Text("取消") } },
        title = { Text(title) },
        text = {
            Column {
                // onPick gets the option's index; the dialog doesn't close itself, so the caller
                // must dismiss it.
                options.forEachIndexed { i, opt ->
                    Text(
                        opt,
                        modifier = Modifier
                            .fillMaxWidth()
                            .clickable { onPick(i) }
                            .padding(vertical = 12.dp),
                        fontSize = 16.sp,
                    )
                }
            }
        },
    )
}
