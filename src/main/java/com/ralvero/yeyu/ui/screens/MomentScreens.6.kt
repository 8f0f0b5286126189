package com.ralvero.yeyu.ui.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvero.yeyu.ui.components.ChoiceDialog
import com.ralvero.yeyu.ui.components.NetImage
import com.ralvero.yeyu.ui.components.ScreenTopBar
import com.ralvero.yeyu.ui.theme.brandBlue
import com.ralvero.yeyu.ui.theme.cardGray
import com.ralvero.yeyu.ui.theme.textHint
import com.ralvero.yeyu.ui.theme.textPrimary
import com.ralvero.yeyu.ui.theme.textSecondary

// Publish-moment screen: text, image grid, location and visibility rows.
@Composable
fun MomentPublishScreen(onBack: () -> Unit, onDone: () -> Unit) {
  val ctx = LocalContext.current
  var content by remember { mutableStateOf("") }
  var location by remember { mutableStateOf("") }
  var visibility by remember { mutableStateOf(0) }
  var pickedUris by remember { mutableStateOf<List<String>>(emptyList()) }
  // Holds the URL for each image, keyed by its index in pickedUris. A missing key means that image
  // has no URL yet.
  var urlByIndex by remember { mutableStateOf<Map<Int, String>>(emptyMap()) }
  var uploading by remember { mutableStateOf(0) }
  var publishing by remember { mutableStateOf(false) }
  var locOpen by remember { mutableStateOf(false) }
  var visOpen by remember { mutableStateOf(false) }
  // 大图预览，null 表示关闭。
  var previewUrl by remember { mutableStateOf<String?>(null) }

  val picker =
      rememberLauncherForActivityResult(
          ActivityResultContracts.GetContent()
      ) { uri ->
        if (uri != null) {
          // Null means the picker was cancelled. No 9-image check is made here, because the
          // launcher only opens from the add tile, which is hidden at 9. Picking the same image
          // twice adds it twice.
          pickedUris = pickedUris + uri.toString()
        }
      }

  // 已拿到 URL 的图片，按选图顺序
  val uploadedUrls = pickedUris.indices.mapNotNull { urlByIndex[it] }

  // imePadding keeps the text fields above the on-screen keyboard.
  Column(
      Modifier.fillMaxSize()
          .background(Color.White)
          .windowInsetsPadding(WindowInsets.statusBars)
          .imePadding()
  ) {
    ScreenTopBar(
        title = "发朋友圈",
        onBack = onBack,
        trailing = { MomentPublishTopAction(content, ctx, uploadedUrls, uploading, publishing, visibility, location, onDone) },
    )
    // weight(1f) gives the scrolling area all the height left under the top bar.
    Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)) {
      Spacer(Modifier.height(10.dp))
      // 文案（≤2000）
      Box(
          Modifier.fillMaxWidth()
              .clip(RoundedCornerShape(12.dp))
              .background(cardGray)
              .padding(12.dp),
          contentAlignment = Alignment.TopStart,
      ) {
        // The hint sits under the field in the same Box. It shows whenever the text is blank,
        // which includes text of only spaces.
        if (content.isBlank()) Text("这一刻的想法…", color = textHint, fontSize = 15.sp)
        BasicTextField(
            value = content,
            onValueChange = { if (it.length <= 2000) content = it },
            modifier = Modifier.fillMaxWidth().height(120.dp),
            textStyle = TextStyle(color = textPrimary, fontSize = 15.sp, lineHeight = 22.sp),
        )
      }
      Text(
          "${content.length}/2000",
          Modifier.align(Alignment.End),
          color = textHint,
          fontSize = 11.sp,
      )
      Spacer(Modifier.height(8.dp))

      // 图片 4×3（最多 9 张）
      Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        // The cells are the image indices plus a -1 marker for the add tile, which appears only
        // while fewer than 9 are picked. With 5 images, [0,1,2,3,4,-1] makes rows [0,1,2,3] and
        // [4,-1]. With 9 there is no add tile, and the rows hold 4, 4 and 1.
        val cells = pickedUris.indices.toList() + if (pickedUris.size < 9) listOf(-1) else emptyList()
        cells.chunked(4).forEach { row ->
          Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            row.forEach { idx ->
              if (idx < 0) {
                // add 格（剩余槽位）
                Box(
                    Modifier.size(76.dp)
                        .clip(RoundedCornerShape(8.dp))
                        .background(cardGray)
                        .clickable { picker.launch("image/*") },
                    contentAlignment = Alignment.Center,
                ) {
                  Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text("＋", color = textSecondary, fontSize = 22.sp)
                    Text("${pickedUris.size}/9", color = textHint, fontSize = 10.sp)
                  }
                }
              } else {
                Box(Modifier.size(76.dp).clip(RoundedCornerShape(8.dp)).background(cardGray)) {
                  NetImage(
                      url = pickedUris[idx],
                      modifier = Modifier.fillMaxSize(),
                      cornerDp = 8.dp,
                      glyph = "⏳",
                  )
                  if (urlByIndex[idx] == null) {
                    // 尚无 URL 时显示加载遮罩
                    Box(
                        Modifier.fillMaxSize().background(Color(0x66000000)),
                        contentAlignment = Alignment.Center,
                    ) {
                      CircularProgressIndicator(
                          modifier = Modifier.size(18.dp),
                          color = Color.White,
                      )
                    }
                  }
                  // 右上角删除
                  Box(
                      Modifier.align(Alignment.TopEnd)
                          .size(20.dp)
                          .clip(CircleShape)
                          .background(Color(0x99000000))
                          .clickable {
                            // Keys in urlByIndex are positions in pickedUris, and removeAt shifts
                            // every later image down one place. Old keys would then give a URL to
                            // the wrong image, so the whole map is cleared and every remaining
                            // tile shows its loading overlay again.
                            pickedUris = pickedUris.toMutableList().also { it.removeAt(idx) }
                            urlByIndex = emptyMap()
                          },
                      contentAlignment = Alignment.Center,
                  ) { Text("×", color = Color.White, fontSize = 12.sp) }
                }
              }
            }
            // Pads a short last row with empty 76dp cells so its tiles line up with the columns
            // above. A row of 2 gets 2 spacers.
            repeat(4 - row.size) { Spacer(Modifier.size(76.dp)) }
          }
        }
      }
      Spacer(Modifier.height(18.dp))

      // 所在位置
      Row(
          Modifier.fillMaxWidth()
              .clip(RoundedCornerShape(12.dp))
              .background(cardGray)
              .clickable { locOpen = !locOpen }
              .padding(12.dp),
          verticalAlignment = Alignment.CenterVertically,
      ) {
        Text("📍 所在位置", color = textPrimary, fontSize = 14.sp)
        Spacer(Modifier.weight(1f))
        // A blank location shows as 不显示.
        Text(location.ifBlank { "不显示" }, color = textSecondary, fontSize = 13.sp)
      }
      if (locOpen) {
        Spacer(Modifier.height(6.dp))
        Row(
            Modifier.fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(cardGray)
                .padding(horizontal = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
          BasicTextField(
              value = location,
              onValueChange = { if (it.length <= 40) location = it },
              modifier = Modifier.weight(1f).padding(vertical = 12.dp),
              textStyle = TextStyle(color = textPrimary, fontSize = 14.sp),
              singleLine = true,
          )
          Text("完成", Modifier.clickable { locOpen = false }, color = brandBlue, fontSize = 13.sp)
        }
      }
      Spacer(Modifier.height(10.dp))

      // 谁可以看
      Row(
          Modifier.fillMaxWidth()
              .clip(RoundedCornerShape(12.dp))
              .background(cardGray)
              .clickable { visOpen = true }
              .padding(12.dp),
          verticalAlignment = Alignment.CenterVertically,
      ) {
        Text("👀 谁可以看", color = textPrimary, fontSize = 14.sp)
        Spacer(Modifier.weight(1f))
        Text(
            if (visibility == 1) "仅自己" else "全部好友",
            color = textSecondary,
            fontSize = 13.sp,
        )
      }
      Spacer(Modifier.height(24.dp))
    }
  }

  if (visOpen) {
    ChoiceDialog(
        title = "谁可以看",
        options = listOf("全部好友", "仅自己"),
        onPick = {
          visibility = if (it == 1) 1 else 0
          visOpen = false
        },
        onDismiss = { visOpen = false },
    )
  }

  // Drawn after the main Column so it covers the whole screen. A tap anywhere closes it.
  previewUrl?.let { url ->
    Box(
        Modifier.fillMaxSize().background(Color.Black).clickable { previewUrl = null },
        contentAlignment = Alignment.Center,
    ) { NetImage(url = url, modifier = Modifier.fillMaxWidth(), cornerDp = 0.dp) }
  }
}
