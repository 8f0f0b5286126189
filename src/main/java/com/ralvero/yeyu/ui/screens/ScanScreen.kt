/*
 * Scans a code either from the live back camera or from a picked gallery image, and hands the
 * parsed type and content to onResult. Camera frames run through decodeProxy, which packs the
 * luminance plane, rotates it upright and tries ZXing on the whole frame and then on its central
 * half. Gallery images run through decodeUri, which downsamples large bitmaps first. The
 * composable, its effects and TorchToggleCollector share the file-level previewViewRef and
 * torchRef, and disposal clears both. The PreviewView has to exist before binding, and the emitted
 * flag lets at most one camera frame report a result.
 */
package com.ralvero.yeyu.ui.screens

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Handler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.camera.core.CameraControl
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import com.google.zxing.BarcodeFormat
import com.google.zxing.BinaryBitmap
import com.google.zxing.DecodeHintType
import com.google.zxing.MultiFormatReader
import com.google.zxing.PlanarYUVLuminanceSource
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.ralvero.yeyu.R
import com.ralvero.yeyu.data.Reporter
import com.ralvero.yeyu.ui.components.QrContent
import com.ralvero.yeyu.ui.theme.brandBlue
import com.ralvero.yeyu.ui.theme.textHint
import java.io.IOException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.delay
import kotlinx.coroutines.job

/** 扫码页：拍照识别 + 相册选图，识别后回传 type/content */
@Composable
fun ScanScreen(onBack: () -> Unit, onResult: (String, String) -> Unit) {
    val ctx = LocalContext.current
    val owner = LocalLifecycleOwner.current
    var hasPermission by remember {
        // Read once on first composition; after that, only the requestCamera callback changes it.
        mutableStateOf(ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
    }
    var torchOn by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // 用 rememberUpdatedState 让长期协程始终调用最新的 onResult
    val onResultState = rememberUpdatedState(onResult)

    // 相册选图（无需额外权限）
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult
        // Any exception from decodeUri, including IOException, becomes null here, so the user sees
        // the "not recognised" message instead of a crash.
        val text = runCatching { decodeUri(ctx, uri) }.getOrNull()
        val parsed = if (!text.isNullOrBlank()) QrContent.parse(text) else null
        if (parsed == null) error = "没有识别到二维码"
        else {
            Reporter.event("scan_result", mapOf("from" to "album", "type" to parsed.first))
            // Goes through the updated state so the latest onResult runs, even if the caller
            // passed a new lambda after this launcher was registered.
            onResultState.value(parsed.first, parsed.second)
        }
    }

    // 动态申请相机权限，拒绝时提示
    val requestCamera = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        hasPermission = granted
        // Changing hasPermission restarts the LaunchedEffect keyed on it, so granting access
        // starts the camera with no further call.
        if (!granted) error = "未授予相机权限，可从相册选择二维码图片"
    }

    // Obtained once; disposal checks isDone on this same future before touching the provider.
    val providerFuture = remember { ProcessCameraProvider.getInstance(ctx) }
    val analysis = remember {
        // KEEP_ONLY_LATEST drops frames that arrive while the analyzer is still decoding, so slow
        // ZXing passes never build a queue.
        ImageAnalysis.Builder().setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()
    }
    // Shared by the analyzer thread and disposal. It is set on the first successful camera decode
    // and again on dispose.
    val emitted = remember { AtomicBoolean(false) } // 防止多次回调

    // Keyed on permission and lifecycle owner. A restart cancels the previous run, whose
    // completion handler shuts down that run's executor.
    LaunchedEffect(hasPermission, owner) {
        if (!hasPermission) return@LaunchedEffect
        val executor = Executors.newSingleThreadExecutor()
        // Each run of this effect has its own analysis thread, ended with the run.
        coroutineContext.job.invokeOnCompletion { executor.shutdown() }

        // Runs on the executor thread. Every path closes the ImageProxy, because CameraX delivers
        // no further frames until the current one is closed.
        analysis.setAnalyzer(executor) { image ->
            if (emitted.get()) { image.close(); return@setAnalyzer }
            // runCatching 兜底：解码异常不影响相机链路
            val text = runCatching { decodeProxy(image) }.getOrNull()
            image.close()
            // compareAndSet lets only one frame win, even if two frames passed the emitted.get()
            // check above.
            if (!text.isNullOrBlank() && emitted.compareAndSet(false, true)) {
                val (type, content) = QrContent.parse(text)
                // The analyzer is off the main thread, so reporting and the callback are posted to
                // the main looper.
                Handler(ctx.mainLooper).post {
                    Reporter.event("scan_result", mapOf("from" to "camera", "type" to type))
                    onResultState.value(type, content)
                }
            }
        }

        try {
            // Any exception from here through binding falls into the catch and is shown as error
            // text rather than ending the effect.
            val provider = CameraProviderLoader(providerFuture).load()
            // 稍等页面布局稳定后再绑定相机
            delay(200)
            // 预览输出到 AndroidView 创建的 PreviewView
            val preview = Preview.Builder().build().also { p ->
                previewViewRef?.let { p.setSurfaceProvider(it.surfaceProvider) }
            }
            // Clears whatever this provider had bound, such as a previous run of this effect,
            // before binding again.
            provider.unbindAll()
            // Binding to the owner lets its lifecycle start and stop the camera; preview and
            // analysis share one session.
            val camera = provider.bindToLifecycle(owner, CameraSelector.DEFAULT_BACK_CAMERA, preview, analysis)
            // Kept at file level so the torch collector below, TorchToggleCollector and disposal
            // can all reach it.
            torchRef = camera.cameraControl
            // Applies a torch choice the user made before binding finished.
            torchRef?.enableTorch(torchOn)
        } catch (t: Throwable) {
            error = "相机启动失败：${t.message}"
        }

        // snapshotFlow emits the current value and then each change. collect suspends until the
        // effect is cancelled, so it must be the last step. If binding failed, torchRef stays null
        // and toggles do nothing.
        snapshotFlow { torchOn }.collect { on -> torchRef?.enableTorch(on) }
    }

    // ★ 页面离开时停止分析 + 释放相机（仅在 provider 已就绪时解绑，避免阻塞主线程）
    DisposableEffect(Unit) {
        onDispose {
            // Makes any frame still in flight return early instead of reporting after the screen
            // is gone.
            emitted.set(true)
            runCatching { analysis.clearAnalyzer() }
            runCatching { torchRef?.enableTorch(false) }
            // Each cleanup step is wrapped separately so one failure cannot skip the rest. The
            // isDone guard keeps get() from blocking the main thread.
            runCatching { if (providerFuture.isDone) providerFuture.get().unbindAll() }
            torchRef = null; previewViewRef = null
        }
    }

    Column(
        Modifier.fillMaxSize().background(Color(0xFF0A0A0A)).windowInsetsPadding(WindowInsets.statusBars),
        verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,
    ) {
        // 顶栏：返回 + 标题
        Row(Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 8.dp), Arrangement.Start, Alignment.CenterVertically) {
            Box(Modifier.size(40.dp).clip(CircleShape).background(Color(0x33000000))
                .clickable { onBack() }, contentAlignment = Alignment.Center) {
                Icon(painterResource(R.drawable.ic_arrow_back_filled), "返回", Modifier.size(22.dp), tint = Color.White)
            }
            Box(Modifier.weight(1f), contentAlignment = Alignment.Center) {   // 标题按屏幕中心
                Text("扫一扫", color = Color.White, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
            }
            Spacer(Modifier.width(40.dp))   // 与左侧返回按钮对称，标题真正居中
        }

        // ===== 取景区 =====
        Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            // Without permission, a prompt with a request button is shown instead of the preview.
            // The factory stores the PreviewView in previewViewRef, which the effect reads after
            // its 200 ms delay.
            if (hasPermission) {
                // AndroidView 创建 PreviewView，并记录到 previewViewRef 供绑定相机使用
                AndroidView(
                    factory = { c ->
                        PreviewView(c).apply { scaleType = PreviewView.ScaleType.FILL_CENTER }.also { previewViewRef = it }
                    },
                    modifier = Modifier.fillMaxSize(),
                    update = {},
                )
                // 半透明遮罩 + 中央取景框
                Box(Modifier.size(240.dp).align(Alignment.Center).clip(RoundedCornerShape(18.dp)).background(Color(0x14000000)))
                Box(Modifier.size(240.dp).align(Alignment.Center).border(2.dp, brandBlue, RoundedCornerShape(18.dp)))
            } else {
                Column(Modifier.fillMaxSize().padding(32.dp), Arrangement.Center, Alignment.CenterHorizontally) {
                    Text("📷", fontSize = 44.sp)
                    Spacer(Modifier.height(12.dp))
                    Text("开通相机权限后可直接扫码，也可以从相册选择二维码图片", color = textHint, fontSize = 13.sp)
                    Spacer(Modifier.height(18.dp))
                    ScanBtn("开启相机", active = true) { requestCamera.launch(Manifest.permission.CAMERA) }
                }
            }
            // Once set, the error text stays on screen; later failures only replace it.
            error?.let {
                Text(it, modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 20.dp)
                    .clip(RoundedCornerShape(14.dp)).background(Color(0x99000000)).padding(horizontal = 14.dp, vertical = 8.dp),
                    color = Color.White, fontSize = 13.sp)
            }
        }

        // ===== 下方操作：手电 / 相册 =====
        Row(
            Modifier.fillMaxWidth().windowInsetsPadding(WindowInsets.navigationBars).padding(vertical = 22.dp),
            Arrangement.SpaceEvenly, Alignment.CenterVertically,
        ) {
            ScanBtn(if (torchOn) "关闭手电" else "手电筒") {
                // Without permission there is no camera control, so the tap shows a hint instead
                // of flipping the state.
                if (hasPermission) torchOn = !torchOn else error = "请先开启相机权限"
            }
            // The system content picker is limited to image MIME types; its result goes to the
            // pickImage callback.
            ScanBtn("相册") { pickImage.launch("image/*") }
        }

        // 底部提示
        Text("扫描「椰屿码」加好友，扫描「群二维码」入群", modifier = Modifier.fillMaxWidth().padding(bottom = 24.dp),
            color = textHint, fontSize = 12.sp, textAlign = TextAlign.Center)
    }
}

/**
 * File-level, so it is shared by every ScanScreen instance and outlives recomposition until
 * disposal nulls it.
 */
private var previewViewRef: PreviewView? = null   // 供绑定相机时取 surfaceProvider
/**
 * Public, and also read by TorchToggleCollector; it is null until a camera is bound and after
 * disposal.
 */
var torchRef: CameraControl? = null      // 供手电开关

/**
 * Pill-shaped text button; active switches the fill from translucent white to brandBlue.
 */
@Composable
private fun ScanBtn(text: String, active: Boolean = false, onClick: () -> Unit) {
    Box(Modifier.clip(RoundedCornerShape(20.dp)).background(if (active) brandBlue else Color(0x22FFFFFF))
        .clickable { onClick() }.padding(horizontal = 22.dp, vertical = 10.dp)) {
        Text(text, color = Color.White, fontSize = 14.sp)
    }
}

// ===== 二维码解码（ZXing） =====

private fun decodeProxy(image: ImageProxy): String? {
    // In YUV_420_888, plane 0 is the Y plane, so only luminance is decoded.
    val plane = image.planes[0]
    val buffer = plane.buffer
    val bytes = ByteArray(buffer.remaining()); buffer.get(bytes)
    // Rows may be padded past the width (rowStride); they are packed to width-long rows first.
    if (plane.rowStride != image.width) for (y in 0 until image.height) System.arraycopy(bytes, y * plane.rowStride, bytes, y * image.width, image.width)
    // The copy above packs rows in place. For example, with width 640 and rowStride 704, row 1
    // moves from offset 704 to 640, and destinations never pass unread sources. rotateYuv then
    // reads only the first width×height bytes.
    val rotated = rotateYuv(bytes, image.width, image.height, image.imageInfo.rotationDegrees)
    // TRY_HARDER trades speed for accuracy, and the format list keeps the reader from trying other
    // symbologies. decodeWithState keeps these hints; decode(image) would drop them.
    val reader = MultiFormatReader().apply {
        // One reader is built per frame and reused for both attempts below.
        setHints(mapOf(
            DecodeHintType.POSSIBLE_FORMATS to listOf(BarcodeFormat.QR_CODE, BarcodeFormat.CODE_128, BarcodeFormat.EAN_13),
            DecodeHintType.TRY_HARDER to true,
            DecodeHintType.CHARACTER_SET to "UTF-8"
        ))
    }
    // A decode failure throws, which becomes null here and triggers the second, central-crop
    // attempt.
    return runCatching {
        val src = PlanarYUVLuminanceSource(rotated.data, rotated.w, rotated.h, 0, 0, rotated.w, rotated.h, false)
        reader.decodeWithState(BinaryBitmap(HybridBinarizer(src))).text
    }.getOrNull() ?: runCatching {
        // 整幅识别失败时再试中央一半区域
        val src = PlanarYUVLuminanceSource(rotated.data, rotated.w, rotated.h, (rotated.w - rotated.w / 2) / 2,
            (rotated.h - rotated.h / 2) / 2, rotated.w / 2, rotated.h / 2, false)
        reader.decodeWithState(BinaryBitmap(HybridBinarizer(src))).text
    }.getOrNull()
}

/** 旋转后的一维数据及其宽高。 */
private data class Rotated(val data: ByteArray, val w: Int, val h: Int)
/**
 * Rotates a luminance-only buffer clockwise by the given degrees. At 90 and 270 the width and
 * height swap; any other value returns the input unchanged.
 */
private fun rotateYuv(data: ByteArray, w: Int, h: Int, degrees: Int): Rotated = when (degrees) {
    /**
     * Example with w=4, h=2: pixel (x=1, y=0) lands at 1·2 + (2−1−0) = 3, which is row 1, column 1
     * of the 2-wide result.
     */
    90 -> Rotated(ByteArray(w * h).also { out ->
        for (y in 0 until h) for (x in 0 until w) out[x * h + (h - 1 - y)] = data[y * w + x] }, h, w)
    /**
     * Example with w=4, h=2: pixel (0,0) lands at 1·4 + 3 = 7, the last byte, so the buffer is
     * reversed.
     */
    180 -> Rotated(ByteArray(w * h).also { out ->
        for (y in 0 until h) for (x in 0 until w) out[(h - 1 - y) * w + (w - 1 - x)] = data[y * w + x] }, w, h)
    /**
     * Example with w=4, h=2: pixel (0,0) lands at (4−1−0)·2 + 0 = 6, the start of the last row of
     * the 2-wide result.
     */
    270 -> Rotated(ByteArray(w * h).also { out ->
        for (y in 0 until h) for (x in 0 until w) out[(w - 1 - x) * h + y] = data[y * w + x] }, h, w)
    else -> Rotated(data, w, h)
}

@Throws(IOException::class)
private fun decodeUri(ctx: Context, uri: Uri): String? {
    // 先只读尺寸，按需降采样，避免大图占用过多内存
    val (w, h) = runCatching {
        val opts = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        ctx.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, opts) }
        // With inJustDecodeBounds no bitmap is kept, only the size. Exceptions fall back to 0 to
        // 0, which the next check rejects.
        opts.outWidth to opts.outHeight
    }.getOrDefault(0 to 0)
    if (w <= 0 || h <= 0) return null
    var sample = 1
    // The sample doubles only while both sides exceed 2000. For 5000×4500 it goes 1 → 2
    // (2500×2250) → 4 (1250×1125). An 8000×1000 image stays at 1.
    while (w / sample > 2000 && h / sample > 2000) sample *= 2
    // The stream is opened a second time because the bounds pass above consumed the first one.
    val bmp = ctx.contentResolver.openInputStream(uri)?.use {
        BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
    } ?: return null
    val pixels = IntArray(bmp.width * bmp.height)
    bmp.getPixels(pixels, 0, bmp.width, 0, 0, bmp.width, bmp.height)
    return runCatching {
        // Unlike decodeProxy, this uses plain decode with no format or charset hints, so the
        // reader tries all its formats. It makes a single pass on the whole bitmap.
        MultiFormatReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, pixels)))).text
    }.getOrNull()
}

/**
 * Torch state toggle collector
 */
object TorchToggleCollector : kotlinx.coroutines.flow.FlowCollector<Boolean> {
    // torchRef is the screen-level camera control kept by the scan screen
    override suspend fun emit(value: Boolean) {
        // Forwards each emitted Boolean to the shared torchRef; while no camera is bound the call
        // does nothing.
        torchRef?.enableTorch(value)
    }
}
