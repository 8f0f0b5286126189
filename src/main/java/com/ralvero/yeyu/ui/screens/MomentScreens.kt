/*
 * Renders a moments feed, one moment's detail page with its comments, and a form for publishing a
 * new moment, all as Compose UI over the shared MomentStore and AccountStore. MomentsScreen and
 * MomentDetailScreen read MomentStore.moments directly and call MomentStore.open to fill it, so
 * the detail page needs the feed loaded or reloads the store's current owner. The publish form
 * keeps its fields in remembered MutableState holders. onPhotoPicked appends each picked image as
 * a URI string, reads and compresses its bytes, and starts an upload through Api.run, whose
 * callback runs onUploadDone. MediaGrid, MomentHeader and ActionChip draw the shared avatars,
 * image grids and chips, and the small top-level functions at the end each read or write one state
 * holder.
 */
package com.ralvero.yeyu.ui.screens

import android.content.Context
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvero.yeyu.data.AccountStore
import com.ralvero.yeyu.data.Api
import com.ralvero.yeyu.data.MediaPicker
import com.ralvero.yeyu.data.Moment
import com.ralvero.yeyu.data.MomentComment
import com.ralvero.yeyu.data.MomentStore
import com.ralvero.yeyu.data.Reporter
import com.ralvero.yeyu.ui.components.AccountAvatar
import com.ralvero.yeyu.ui.components.ChoiceDialog
import com.ralvero.yeyu.ui.components.DividerLine
import com.ralvero.yeyu.ui.components.NetImage
import com.ralvero.yeyu.ui.components.PrimaryButton
import com.ralvero.yeyu.ui.components.ScreenTopBar
import com.ralvero.yeyu.ui.components.showToast
import com.ralvero.yeyu.ui.theme.bgBrandTint
import com.ralvero.yeyu.ui.theme.bgLight
import com.ralvero.yeyu.ui.theme.borderNavy
import com.ralvero.yeyu.ui.theme.brandBlue
import com.ralvero.yeyu.ui.theme.cardGray
import com.ralvero.yeyu.ui.theme.dangerRed
import com.ralvero.yeyu.ui.theme.textHint
import com.ralvero.yeyu.ui.theme.textPlaceholder
import com.ralvero.yeyu.ui.theme.textPrimary
import com.ralvero.yeyu.ui.theme.textSecondary
import kotlin.Pair

// ───────────── 朋友圈 + 发布 ─────────────

/** userId==0/自己 = 我的朋友圈（顶部带「发布朋友圈」入口）；其他人 = 对方的朋友圈 */
@Composable
fun MomentsScreen(
    userId: Long,
    onBack: () -> Unit,
    onOpenMoment: (Long) -> Unit,
    onPublish: () -> Unit,
    onOpenUser: (Long) -> Unit,
) {
    // A non-positive userId also counts as "mine". For example, -5 gives isMine true and targetId
    // 0, and passing the signed-in user's own id (say 42) also gives isMine true, though targetId
    // stays 42.
    val context = LocalContext.current
    val me = AccountStore.current
    val isMine = (userId <= 0L || userId == me.id)
    val targetId = if (userId <= 0L) 0L else userId

    // Keyed on targetId, so the load runs again only when the viewed user changes. loading is set
    // before open so the spinner branch below can show at once. When isMine is true the store is
    // always opened with 0, even if targetId is the user's own id. A non-null message from the
    // callback becomes a toast.
    LaunchedEffect(targetId) {
        Reporter.event("open_moments", mapOf("mine" to isMine))
        MomentStore.loading = true
        MomentStore.open(if (isMine) 0L else targetId) { it?.let { m -> showToast(context, m) } }
    }

    // For another user's feed, the name comes from the first loaded moment that has a user. Until
    // one loads, the name part is empty and only the suffix shows.
    val title = if (isMine) "我的朋友圈" else "${MomentStore.moments.firstOrNull { it.user != null }?.user?.nickname ?: ""}的朋友圈"

    Column(
        Modifier
            .fillMaxSize()
            .background(bgLight)
            .windowInsetsPadding(WindowInsets.statusBars),
    ) {
        ScreenTopBar(title, onBack, content = {})
        // The header always shows the signed-in account's fields and MomentStore.myCount,
        // whoever's feed this is. Only the publish entry depends on isMine.
        HeaderCard(me.emoji, me.avatar, me.nickname, me.starNo, MomentStore.myCount, isMine, onPublish)

        // Order matters: the spinner shows only while loading with nothing cached. Cached moments
        // stay listed during a reload, and an empty list after loading shows the empty state, with
        // a first-post button only on one's own feed.
        when {
            MomentStore.loading && MomentStore.moments.isEmpty() -> Box(Modifier.fillMaxWidth().padding(top = 80.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(Modifier.size(26.dp), color = brandBlue)
            }
            MomentStore.moments.isEmpty() -> Column(Modifier.fillMaxWidth().padding(top = 80.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("🌠", fontSize = 40.sp); Spacer(Modifier.height(10.dp))
                Text(if (isMine) "还没有发过朋友圈" else "暂无朋友圈", color = textSecondary, fontSize = 14.sp)
                if (isMine) { Spacer(Modifier.height(14.dp)); PrimaryButton("发布第一条", modifier = Modifier.padding(horizontal = 60.dp), onClick = { onPublish() }) }
            }
            else -> LazyColumn(Modifier.weight(1f)) {
                // Items are keyed by moment id, so ids must be unique in the list; LazyColumn
                // rejects duplicate keys.
                items(MomentStore.moments, key = { it.id }) { m ->
                    Column {
                        // The avatar string falls back in steps: the author's avatar, then the
                        // author's emoji, and, when the moment has no user, the signed-in
                        // account's avatar or emoji. MomentHeader then decides whether the string
                        // is an address or an emoji. Tapping the header opens a profile only when
                        // the moment has a user.
                        MomentHeader(
                            m.createdAt, m.visibility,
                            m.user?.nickname ?: me.nickname,
                            m.user?.avatar?.ifEmpty { m.user.emoji } ?: me.avatar.ifEmpty { me.emoji },
                        ) { if (m.user != null) onOpenUser(m.user.id) }
                        if (m.content.isNotEmpty()) Text(m.content, color = textPrimary, fontSize = 14.sp, lineHeight = 21.sp,
                            modifier = Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 10.dp))
                        if (m.media.isNotEmpty()) Box(Modifier.padding(start = 16.dp, end = 16.dp, bottom = 12.dp)) { MediaGrid(m.media.map { it.url }) }
                        Row(Modifier.fillMaxWidth().padding(start = 16.dp, end = 16.dp, bottom = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                            // An empty location shows a dash instead of being hidden.
                            Text("📍 ${m.location.ifEmpty { "—" }}", color = textPlaceholder, fontSize = 12.sp)
                            Spacer(Modifier.weight(1f))
                            // The like chip is filled when liked and tinted otherwise. It has no
                            // click handler here; only the comment counter next to it reacts to
                            // taps, by opening the moment.
                            Box(
                                if (m.liked) Modifier.clip(RoundedCornerShape(20.dp)).background(brandBlue).padding(horizontal = 12.dp, vertical = 5.dp)
                                else Modifier.clip(RoundedCornerShape(20.dp)).background(bgBrandTint).padding(horizontal = 12.dp, vertical = 5.dp),
                                contentAlignment = Alignment.Center,
                            ) { Text("🤍 ${m.likeCount}", color = if (m.liked) Color.White else brandBlue, fontSize = 12.sp) }
                            Spacer(Modifier.width(8.dp))
                            Text("💬 ${m.commentCount}", color = brandBlue, fontSize = 13.sp,
                                modifier = Modifier.clip(RoundedCornerShape(10.dp)).clickable { onOpenMoment(m.id) }.padding(horizontal = 8.dp, vertical = 5.dp))
                        }
                        Spacer(Modifier.height(8.dp)); Box(Modifier.fillMaxWidth().height(8.dp).background(bgLight))
                    }
                }
                // Footer row added after all moments as a separate list item.
                item { Text("— 只显示最近一段时间发布的 —", color = Color(0xFFC4C8E0), fontSize = 12.sp, modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp), textAlign = androidx.compose.ui.text.style.TextAlign.Center) }
            }
        }
    }
}

/**
 * The header stacks three children in one Box: the 130dp gradient cover, the avatar inset 14dp
 * from the start, and the name row. The name row's 106dp start padding is 14dp inset + 76dp avatar
 * + 16dp gap, so the text clears the avatar.
 */
@Composable
private fun HeaderCard(emoji: String, avatar: String, nickname: String, starNo: String, myCount: Int, mine: Boolean, onPublish: () -> Unit) {
    Box(Modifier.fillMaxWidth().background(Color.White).padding(bottom = 10.dp)) {
        Box(Modifier.fillMaxWidth().height(130.dp).background(Brush.verticalGradient(listOf(Color(0xFF667EEA), Color(0xFF764BA2), Color(0xFFB0C4F5)))), contentAlignment = Alignment.CenterEnd) {
            Row(Modifier.padding(end = 14.dp, bottom = 22.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("✨", fontSize = 18.sp); Spacer(Modifier.width(6.dp)); Text("发现有趣的事…", color = Color.White.copy(alpha = 0.92f), fontSize = 14.sp)
            }
        }
        Box(Modifier.height(84.dp).padding(start = 14.dp, top = 56.dp)) { UserAvatar(avatar, emoji, 76.dp, 28.sp) }
        Row(Modifier.fillMaxWidth().padding(start = 106.dp, top = 100.dp, end = 14.dp), verticalAlignment = Alignment.Top) {
            Column(Modifier.weight(1f)) { StarNoText(nickname, starNo, 17.sp, 13.sp); Spacer(Modifier.height(2.dp)); Text("$myCount 条朋友圈", color = textSecondary, fontSize = 13.sp) }
            if (mine) {
                Box(Modifier.clip(RoundedCornerShape(20.dp)).background(Color(0xE6FFFFFF)).border(1.dp, borderNavy, RoundedCornerShape(20.dp))
                    .clickable(onClick = onPublish).padding(horizontal = 14.dp, vertical = 7.dp)) { Text("📷 发布朋友圈", color = textPrimary, fontSize = 12.sp) }
            }
        }
    }
}

/**
 * 朋友圈条目的头部：头像、昵称、时间（仅自己可见时加标记）。[avatar] 是头像地址，没有头像时是 emoji。
 */
@Composable
private fun MomentHeader(time: String, visibility: Int, name: String, avatar: String, onClick: () -> Unit) {
    // The string is treated as an address when it starts with "http" or "/". So "/media/a.jpg" is
    // drawn as an image with the default emoji as fallback, "🐱" is drawn as that emoji with an
    // empty address, and a blank string falls back to the default emoji.
    val isUrl = avatar.startsWith("http") || avatar.startsWith("/")
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
        UserAvatar(if (isUrl) avatar else "", if (isUrl) "🙂" else avatar.ifBlank { "🙂" }, 40.dp, 18.sp)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            Text(name, color = brandBlue, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
            // Visibility 1 adds the self-only marker to the time, for any moment in the list.
            Text(time + if (visibility == 1) " · 仅自己可见" else "", color = textHint, fontSize = 11.sp)
        }
    }
}

// Draws one moment with its author, text, media, actions, likes and comments.
@Composable
fun MomentCard(
    moment: Moment,
    onOpen: () -> Unit,
    onLike: () -> Unit,
    onComment: (Long?) -> Unit,
    onOpenUser: (Long?) -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth().background(Color.White).clickable(onClick = onOpen).padding(14.dp)
    ) {
        Row(verticalAlignment = Alignment.Top) {
            // With no user, the default emoji and an empty avatar are passed.
            AccountAvatar(moment.user?.emoji ?: "🙂", moment.user?.avatar.orEmpty(), size = 40.dp)
            Spacer(Modifier.width(10.dp))
            Column(Modifier.weight(1f)) {
                Text(moment.user?.nickname ?: "未知用户", color = brandBlue, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                // The visibility label appears only on the viewer's own moments: 1 shows the
                // locked label, any other value the public one.
                if (moment.mine) Text(if (moment.visibility == 1) "🔒 仅自己可见" else "公开", color = textHint, fontSize = 11.sp)
            }
            Text(moment.createdAt, color = textHint, fontSize = 11.sp)
        }
        if (moment.content.isNotBlank()) {
            Spacer(Modifier.height(8.dp))
            // The body is cut to six lines with an ellipsis; the detail screen shows it in full.
            Text(moment.content, color = textPrimary, fontSize = 15.sp, lineHeight = 22.sp, maxLines = 6, overflow = TextOverflow.Ellipsis)
        }
        if (moment.location.isNotBlank()) {
            Spacer(Modifier.height(6.dp))
            Text("📍 ${moment.location}", color = textSecondary, fontSize = 12.sp)
        }
        if (moment.media.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            MediaGrid(moment.media.map { it.url })
        }
        Spacer(Modifier.height(8.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            Spacer(Modifier.weight(1f))
            // The liked flag also drives ActionChip's danger styling, so a liked chip gets the
            // tinted background and red text.
            ActionChip(if (moment.liked) "❤️ ${moment.likeCount}" else "🤍 ${moment.likeCount}", moment.liked, onLike)
            Spacer(Modifier.width(8.dp))
            // null tells onComment that no particular comment was chosen, as opposed to the
            // comment id passed from a comment line below.
            ActionChip("💬 ${moment.commentCount}", false, { onComment(null) })
        }
        // Likes and the first five comments, shown only when there is something to show
        if (moment.likes.isNotEmpty() || moment.comments.isNotEmpty()) {
            Spacer(Modifier.height(8.dp))
            Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(8.dp)).background(cardGray).padding(10.dp)) {
                Column {
                    if (moment.likes.isNotEmpty()) {
                        val names = moment.likes.joinToString("、") { it.nickname }
                        Text("❤️ $names", color = brandBlue, fontSize = 13.sp)
                    }
                    moment.comments.take(5).forEach { comment ->
                        Spacer(Modifier.height(3.dp))
                        // Tapping a comment line passes that comment's id, so the caller can tell
                        // a reply apart from a plain comment.
                        CommentLine(comment) { onComment(comment.id) }
                    }
                    // Shown only past five comments. With 7 comments, five lines are drawn and
                    // this notice reports 7 in all.
                    if (moment.comments.size > 5) Text("共 ${moment.comments.size} 条评论，点击查看", color = brandBlue, fontSize = 12.sp)
                }
            }
        }
    }
}

// Passes the comment author's id (or null when there is no author) to the user click handler.
private fun commentUserClick(onUserClick: (Long?) -> Unit, comment: MomentComment) {
    onUserClick(comment.user?.id)
}

@Composable
fun CommentLine(
    c: MomentComment,
    onClick: () -> Unit
) {
    // "author 回复 target：content", with a default author name when the user is missing
    val authorName = c.user?.nickname ?: "用户"
    // With a reply target, the line reads author, the reply word, then the target nickname before
    // the colon; otherwise it is just author and content.
    val replyPart = if (c.replyTo != null) " 回复 ${c.replyTo?.nickname}" else ""
    val contentText = "$authorName$replyPart：${c.content}"

    Text(
        text = contentText,
        color = textPrimary,
        fontSize = 13.sp,
        modifier = Modifier.clickable { onClick() }
    )
}

/**
 * danger only switches colours: tinted background with red text, or gray with secondary text.
 */
@Composable
private fun ActionChip(label: String, danger: Boolean, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .clip(RoundedCornerShape(12.dp))
            .background(if (danger) bgBrandTint else cardGray)
            .clickable { onClick() }
            .padding(horizontal = 10.dp, vertical = 4.dp),
        contentAlignment = Alignment.TopStart
    ) {
        Text(
            text = label,
            color = if (danger) dangerRed else textSecondary,
            fontSize = 12.sp
        )
    }
}

// Lays out a grid of up to nine media thumbnails, choosing the column count from the
// number of urls, and reports taps on a thumbnail by its index.
@Composable
fun MediaGrid(urls: List<String>, onClick: ((Int) -> Unit)? = null) {
    // At most nine urls are drawn. n is counted after the cap, so 12 urls lay out exactly like 9.
    val list = urls.take(9)
    val n = list.size
    // One image gets one column, two or four get two, and every other count gets three. For
    // example, 5 urls give three columns in rows of 3 and 2, and 4 urls give a 2×2 square.
    val cols = when { n == 1 -> 1; n == 2 || n == 4 -> 2; else -> 3 }
    // A single image is drawn narrower, at 190dp, than a multi-column grid at 255dp.
    val width = if (cols == 1) 190.dp else 255.dp
    Column(
        modifier = Modifier.width(width),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        // An empty list still gets three columns but no rows, so only the empty column is laid
        // out.
        list.chunked(cols).forEachIndexed { r, row ->
            Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                // idx rebuilds the position in the capped list. In a three-column grid, row 1
                // column 1 is 1*3 + 1 = 4, the fifth url, so callers can index their own media
                // list with it.
                row.forEachIndexed { c, url ->
                    val idx = r * cols + c
                    Box(
                        Modifier.weight(1f).aspectRatio(1f).clip(RoundedCornerShape(6.dp))
                            .background(cardGray).clickable { onClick?.invoke(idx) },
                        contentAlignment = Alignment.TopStart,
                    ) { NetImage(Api.mediaUrl(url) ?: url, Modifier.fillMaxSize(), 6.dp, "🖼") }
                }
                // Pad short last rows so cells keep the same width
                repeat(cols - row.size) { Spacer(Modifier.weight(1f)) }
            }
        }
    }
}

// Publish-moment screen: text, image grid, location and visibility rows.
@Composable
fun MomentPublishScreen(onBack: () -> Unit, onDone: () -> Unit) {
  val ctx = LocalContext.current
  // The states are held as objects as well, for the publish button and the upload that take them.
  val contentState = remember { mutableStateOf("") }
  var content by contentState
  val locationState = remember { mutableStateOf("") }
  var location by locationState
  val visibilityState = remember { mutableStateOf(0) }
  var visibility by visibilityState
  val pickedState = remember { mutableStateOf<List<String>>(emptyList()) }
  var pickedUris by pickedState
  val urlState = remember { mutableStateOf<Map<Int, String>>(emptyMap()) }
  var urlByIndex by urlState
  // The upload counter goes up by one per accepted pick in onPhotoPicked and down by one in
  // onUploadDone. Both it and the publishing flag are handed to the publish button.
  val uploadingState = remember { mutableStateOf(0) }
  val publishingState = remember { mutableStateOf(false) }
  var locOpen by remember { mutableStateOf(false) }
  var visOpen by remember { mutableStateOf(false) }
  // 大图预览，null 表示关闭。
  var previewUrl by remember { mutableStateOf<String?>(null) }

  // GetContent returns one uri per launch, or null when the user backs out; the add cell launches
  // it with an image MIME filter.
  val picker =
      rememberLauncherForActivityResult(
          ActivityResultContracts.GetContent()
      ) { uri ->
        // A null uri means the picker was cancelled. Picking the same image twice adds it twice;
        // each picked image is uploaded at once and its URL kept under its index.
        onPhotoPicked(ctx, pickedState, uploadingState, urlState, uri)
      }

  // 已拿到 URL 的图片，按选图顺序
  val uploadedUrls = pickedUris.indices.mapNotNull { urlByIndex[it] }

  Column(
      Modifier.fillMaxSize()
          .background(Color.White)
          .windowInsetsPadding(WindowInsets.statusBars)
          .imePadding()
  ) {
    // PublishButtonContent is built from the current uploaded URLs and state holders on every
    // recomposition, and its result is invoked right away to draw the trailing slot.
    ScreenTopBar(
        title = "发朋友圈",
        onBack = onBack,
        trailing = { PublishButtonContent(uploadedUrls, ctx, onDone, publishingState, uploadingState, contentState, visibilityState, locationState)() },
    )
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
        if (content.isBlank()) Text("这一刻的想法…", color = textHint, fontSize = 15.sp)
        // An edit that would pass 2000 characters is dropped whole, not cut. Pasting text that
        // would bring the length to 2010 leaves the field unchanged.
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
        // -1 marks the add cell, which is appended only while fewer than nine images are picked.
        // With 5 picked the cells are [0,1,2,3,4,-1], giving rows [0..3] and [4,-1]; with 9 picked
        // there is no add cell and the rows hold 4, 4 and 1.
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
                  // The cell shows the local URI string kept for this index, not the uploaded
                  // address.
                  NetImage(
                      url = pickedUris[idx],
                      modifier = Modifier.fillMaxSize(),
                      cornerRadius = 8.dp,
                      placeholder = "⏳",
                  )
                  // The dark overlay with a spinner stays until the URL map has an entry for this
                  // index.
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
                            // Removing an image shifts every later index down by one, so the
                            // index-keyed map would point at the wrong images. Clearing it means
                            // every remaining cell shows the overlay again and uploadedUrls stays
                            // empty until entries are written again.
                            pickedUris = pickedUris.toMutableList().also { it.removeAt(idx) }
                            urlByIndex = emptyMap()
                          },
                      contentAlignment = Alignment.Center,
                  ) { Text("×", color = Color.White, fontSize = 12.sp) }
                }
              }
            }
            // Short rows are padded with fixed spacers so every row keeps four 76dp slots.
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
          // Closing the editor keeps the typed value; a blank location shows the "not shown" label
          // in the row above.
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
    // Option index 1 maps to visibility 1 (self only), and any other index maps to 0.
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

  // While previewUrl holds a value, a black full-screen overlay shows it, and any tap sets it back
  // to null.
  previewUrl?.let { url ->
    Box(
        Modifier.fillMaxSize().background(Color.Black).clickable { previewUrl = null },
        contentAlignment = Alignment.Center,
    ) { NetImage(url = url, modifier = Modifier.fillMaxWidth(), cornerRadius = 0.dp) }
  }
}

@Composable
fun MomentDetailScreen(momentId: Long, onBack: () -> Unit, onOpenUser: (Long) -> Unit) {
    val ctx = LocalContext.current
    val me = AccountStore.current
    // The moment is looked up only in the store's loaded list; it is null until a feed containing
    // it has been loaded.
    val m = MomentStore.moments.firstOrNull { it.id == momentId }
    var draft by remember { mutableStateOf("") }
    var replyTo by remember { mutableStateOf<Pair<Long?, String>?>(null) }
    var showMenu by remember { mutableStateOf(false) }
    var confirmDel by remember { mutableStateOf(false) }
    var preview by remember { mutableStateOf<String?>(null) }
    LaunchedEffect(momentId) {
        // The effect is keyed on momentId and sees m from its first run. If the moment is missing,
        // the store's current owner feed is reopened, and any error from that call is ignored.
        if (m == null) MomentStore.open(MomentStore.owner) { }
        // 「回复某条评论」：进详情后自动标好回谁
        PendingComment.takeIf { it.momentId == momentId }?.let {
            PendingComment.momentId = null
            val rid = PendingComment.target
            PendingComment.target = null
            if (rid != null) {
                val c = MomentStore.moments.firstOrNull { it.id == momentId }
                    ?.comments?.firstOrNull { u -> u.user?.id == rid }
                c?.user?.let { replyTo = Pair(it.id, it.nickname) }
            }
        }
    }
    Column(Modifier.fillMaxSize().background(bgLight).windowInsetsPadding(WindowInsets.statusBars).imePadding()) {
        ScreenTopBar("详情", onBack) {
            // The "more" menu button is offered only on the viewer's own moment.
            if (m != null && m.mine) {
                Box(Modifier.size(34.dp).clip(CircleShape).background(cardGray).clickable { showMenu = true },
                    contentAlignment = Alignment.Center) { Text("⋯", color = textPrimary, fontSize = 18.sp) }
                Spacer(Modifier.width(8.dp))
            }
        }
        if (m == null) {
            Box(Modifier.fillMaxWidth().padding(top = 80.dp), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(Modifier.size(26.dp), color = brandBlue)
            }
            // Leaves the Column body early while the moment is missing. The dialogs after the
            // Column still run, but each checks m itself.
            return@Column
        }
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            Column(Modifier.fillMaxWidth().background(Color.White).padding(16.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    AccountAvatar(m.user?.emoji ?: "🙂", m.user?.avatar ?: "", 44.dp)
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        Text(m.user?.nickname ?: "未知用户", color = brandBlue, fontSize = 16.sp,
                            fontWeight = FontWeight.SemiBold)
                        Text(m.createdAt + if (m.mine && m.visibility == 1) " · 仅自己可见" else "",
                            color = textHint, fontSize = 11.sp)
                    }
                }
                if (m.content.isNotBlank()) { Spacer(Modifier.height(12.dp)); Text(m.content, color = textPrimary, fontSize = 16.sp, lineHeight = 24.sp) }
                if (!m.location.isNullOrBlank()) {
                    Spacer(Modifier.height(8.dp))
                    Text("📍 ${m.location}", color = textSecondary, fontSize = 12.sp)
                }
                if (m.media.isNotEmpty()) {
                    Spacer(Modifier.height(10.dp))
                    // The tapped index selects the raw media url for the preview; it is resolved
                    // through Api.mediaUrl only when drawn.
                    MediaGrid(m.media.map { it.url }) { preview = m.media.getOrNull(it)?.url }
                }
                Spacer(Modifier.height(12.dp))
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(if (m.likes.isEmpty()) "" else "❤️ " + m.likes.joinToString("、") { it.nickname },
                        color = brandBlue, fontSize = 13.sp)
                    Spacer(Modifier.weight(1f))
                    // The like button calls toggleLike on every tap.
                    PrimaryButton("赞", modifier = Modifier.width(70.dp)) { MomentStore.toggleLike(m.id) }
                }
            }
            Spacer(Modifier.height(8.dp))
            Column(Modifier.fillMaxWidth().background(Color.White).padding(16.dp)) {
                Text("评论 ${m.comments.size}", color = textPrimary, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(8.dp))
                if (m.comments.isEmpty()) Text("还没有评论，来抢沙发", color = textHint, fontSize = 13.sp)
                m.comments.forEach { c ->
                    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), verticalAlignment = Alignment.Top) {
                        AccountAvatar(c.user?.emoji ?: "🙂", c.user?.avatar ?: "", 34.dp)
                        Spacer(Modifier.width(10.dp))
                        Column(Modifier.weight(1f)) {
                            Row {
                                Text(c.user?.nickname ?: "用户", color = brandBlue, fontSize = 13.sp)
                                Spacer(Modifier.width(8.dp))
                                Text(c.createdAt, color = textHint, fontSize = 11.sp)
                            }
                            Spacer(Modifier.height(3.dp))
                            Text(buildString {
                                c.replyTo?.let { append("回复 ${it.nickname}：") }
                                append(c.content)
                            }, color = textPrimary, fontSize = 14.sp)
                        }
                        Column(horizontalAlignment = Alignment.End) {
                            Text("回复", color = brandBlue, fontSize = 12.sp,
                                modifier = Modifier.clickable {
                                    // Replying stores the author's id (null when the comment has
                                    // no user) with a display name, and empties the draft.
                                    replyTo = Pair(c.user?.id, c.user?.nickname ?: "")
                                    draft = ""
                                })
                            // Delete is offered on one's own comments and, for the moment's owner,
                            // on every comment.
                            if (c.user?.id == me.id || m.mine) {
                                Text("删除", color = dangerRed, fontSize = 12.sp,
                                    modifier = Modifier.padding(top = 6.dp).clickable {
                                        MomentStore.deleteComment(m.id, c.id) { e -> if (e != null) showToast(ctx, e) }
                                    })
                            }
                        }
                    }
                    DividerLine()
                }
            }
            // 输入区：回复目标 + 评论框
            Column(Modifier.fillMaxWidth().background(Color.White).padding(10.dp)) {
                if (replyTo != null) {
                    Text("回复 ${replyTo?.second}", color = textHint, fontSize = 11.sp,
                        modifier = Modifier.padding(start = 4.dp, bottom = 4.dp))
                }
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Box(Modifier.weight(1f).clip(RoundedCornerShape(18.dp)).background(cardGray).padding(horizontal = 12.dp),
                        contentAlignment = Alignment.TopStart) {
                        // The hint names the reply target while one is set.
                        if (draft.isBlank()) Text(if (replyTo != null) "回复 ${replyTo?.second}…" else "说点什么…", color = textHint, fontSize = 14.sp,
                            modifier = Modifier.padding(vertical = 9.dp))
                        // Comments are capped at 500 characters, with the same all-or-nothing rule
                        // as the publish form.
                        BasicTextField(value = draft, onValueChange = { if (it.length <= 500) draft = it },
                            modifier = Modifier.fillMaxWidth().padding(vertical = 9.dp),
                            textStyle = TextStyle(color = textPrimary, fontSize = 14.sp))
                    }
                    Spacer(Modifier.width(8.dp))
                    // The button is enabled only for non-blank drafts. The draft and reply target
                    // are cleared right after the call, not in its callback, so an error only
                    // shows a toast.
                    PrimaryButton("发送", draft.isNotBlank(), Modifier.width(70.dp)) {
                        // A null first value means a top-level comment rather than a reply.
                        MomentStore.addComment(m.id, draft.trim(), replyTo?.first) { e ->
                            if (e != null) showToast(ctx, e)
                        }
                        draft = ""
                        replyTo = null
                    }
                }
            }
        }
    }
    if (showMenu) {
        // The first label depends on current visibility. Index 0 flips it between 1 and 0 via
        // setVisibility; index 1 only opens the confirmation below.
        ChoiceDialog("更多操作",
            listOf(if (m != null && m.visibility == 1) "设为全部好友可见" else "设为仅自己可见",
                "删除这条朋友圈"),
            { idx ->
                showMenu = false
                if (m != null) {
                    // 0：切换可见范围；1：确认删除
                    if (idx == 0) {
                        MomentStore.setVisibility(m.id, if (m.visibility == 1) 0 else 1) { e ->
                            if (e != null) showToast(ctx, e)
                        }
                    } else {
                        confirmDel = true
                    }
                }
            },
            { showMenu = false })
    }
    // Confirming deletes the moment and leaves the page on success; an error shows a toast and
    // keeps the page open.
    if (confirmDel && m != null) {
        AlertDialog(onDismissRequest = { confirmDel = false },
            confirmButton = { TextButton({ confirmDel = false; MomentStore.delete(m.id) { e -> if (e != null) showToast(ctx, e) else onBack() } }) { Text("删除", color = Color.Red) } },
            dismissButton = { TextButton({ confirmDel = false }) { Text("取消") } },
            title = { Text("删除") }, text = { Text("删除后无法恢复，确定吗？") })
    }
    preview?.let {
        Box(Modifier.fillMaxSize().background(Color.Black).clickable { preview = null }, contentAlignment = Alignment.Center) {
            // Same address fallback as MediaGrid: the raw value is used when mediaUrl returns
            // null.
            NetImage(Api.mediaUrl(it) ?: it, Modifier.fillMaxWidth(), 0.dp)
        }
    }
}

/**
 * Each of the one-line helpers below returns or sets the value of the single state holder it is
 * given.
 */
private fun commentDraft(state: MutableState<String>) = state.value

/**
 * This helper's pair has a non-null Long id, unlike the screen's reply pair, whose id may be null.
 */
private fun replyTarget(state: MutableState<Pair<Long, String>?>) = state.value

private fun menuExpanded(state: MutableState<Boolean>) = state.value

private fun setMenuExpanded(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun sheetExpanded(state: MutableState<Boolean>) = state.value

private fun setSheetExpanded(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun draftText(state: MutableState<String>) = state.value

// Option 0 toggles the moment's visibility; any other option opens the sheet.
private fun onVisibilityChoice(
  moment: Moment?,
  menuOpen: MutableState<Boolean>,
  context: android.content.Context,
  sheetOpen: MutableState<Boolean>,
  index: Int
) {
  // The menu closes first on every choice, even when moment is null and nothing else happens.
  setMenuExpanded(menuOpen, false)
  if (moment == null) return
  if (index == 0) {
    // 1 becomes 0 and any other value becomes 1, so 0 → 1 and 2 → 1.
    val next = if (moment.visibility == 1) 0 else 1
    MomentStore.setVisibility(moment.id, next) { err ->
      if (err != null) showToast(context, err)
    }
  } else {
    setSheetExpanded(sheetOpen, true)
  }
}

private fun submitComment(
  moment: Moment,
  draft: MutableState<String>,
  replyTarget: MutableState<Pair<Long, String>?>,
  context: android.content.Context
) {
  // The draft is trimmed before the check, so whitespace-only text sends nothing.
  val text = commentDraft(draft).trim()
  if (text.isEmpty()) return
  // Fully qualified because the parameter named replyTarget shadows the top-level function of the
  // same name.
  MomentStore.comment(moment.id, text, com.ralvero.yeyu.ui.screens.replyTarget(replyTarget)?.first) { _, err ->
    if (err != null) showToast(context, err)
    else {
      // The draft and reply target are cleared only when no error comes back, so a failed send
      // keeps the typed text. The callback's first value is ignored.
      setMomentDetailText(draft, "")
      replyTarget.value = null
    }
  }
}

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

/**
 * Reads the count of uploads started but not yet reported back.
 */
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

/**
 * The order of steps is: reject a cancelled pick or a full list, read the bytes, append the URI,
 * raise the counter, then upload. A read failure returns before the list or counter changes.
 */
private fun onPhotoPicked(
    context: android.content.Context,
    photos: MutableState<List<String>>,
    uploading: MutableState<Int>,
    photoMap: MutableState<Map<Int, String>>,
    uri: Uri?
) {
    if (uri == null) return
    // The nine-image cap is checked again here, besides the add cell disappearing at nine.
    if (photos.value.size >= 9) {
        showToast(context, "最多 9 张图片")
        return
    }
    // 从 content URI 读取字节
    val bytes = runCatching {
        // The whole image is read into memory. A null stream or any thrown error both end as null
        // bytes and the failure toast.
        context.contentResolver.openInputStream(uri)?.use { it.readBytes() }
    }.getOrNull()
    if (bytes == null) {
        showToast(context, "图片读取失败")
        return
    }
    // index is the list size before appending, so the first pick gets 0 and a pick with 3 already
    // listed gets 3. That index keys both the URL map and the later removal.
    val index = photos.value.size
    // 先加入列表，用 URI 占位
    photos.value = photos.value + uri.toString()
    // Raised before the upload starts and lowered in onUploadDone.
    uploading.value++

    // 上传压缩后的图片，压缩失败时使用原图
    val compressed = runCatching { MediaPicker.compress(bytes) }.getOrElse { bytes }
    // 上传成功后记录该位置对应的图片 URL（UploadPickerBlock 同时把计数减一）
    Api.run(UploadPickerBlock(compressed, index, photoMap, uploading)) { result ->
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
    // The counter is lowered first. The photo at index is then removed, so index must still be in
    // range, since removeAt throws otherwise. Finally, the result text is shown as a toast.
    uploading.value--

    // 上传失败 → 从列表中移除该照片
    val newList = photos.value.toMutableList()
    newList.removeAt(index)
    photos.value = newList
    showToast(context, result)
}

// Small helpers that read and write the Compose state holders used by the moment screens.

private fun quickPhraseText(state: MutableState<String>): String = state.value

/**
 * Like the helpers above, each of these returns or replaces the value of one state holder.
 */
private fun quickPhraseFlag(state: MutableState<Boolean>): Boolean = state.value

private fun setQuickPhraseFlag(state: MutableState<Boolean>, value: Boolean) { state.value = value }

private fun setQuickPhraseText(state: MutableState<String>, value: String) { state.value = value }

private fun setMomentPublishText(state: MutableState<String>, value: String) { state.value = value }

private fun setMomentPublishDraft(state: MutableState<String>, value: String) { state.value = value }

private fun setMomentPublishMedia(state: MutableState<List<String>>, value: List<String>) { state.value = value }

private fun setMomentPublishIndexedMedia(state: MutableState<Map<Int, String>>, value: Map<Int, String>) { state.value = value }

private fun setMomentPublishTopic(state: MutableState<String>, value: String) { state.value = value }

private fun setMomentDetailText(state: MutableState<String>, value: String) { state.value = value }

/**
 * Takes a non-null pair and stores it as the new value.
 */
private fun setMomentDetailTarget(state: MutableState<Pair<Long, String>?>, value: Pair<Long, String>) { state.value = value }

private fun setMomentDetailReply(state: MutableState<String>, value: String) { state.value = value }
