/*
 * Renders one chat: a top bar, a message list with an optional "load earlier" row and a trailing
 * pat line, a quick-phrase strip, an input row and an attachment panel. Overlay sheets for quick
 * phrases, message actions, forwarding, complaints and the image viewer sit after the main column.
 * Which overlay shows is driven by small remembered states (quick, actionMsg, forwardMsg,
 * complaint, photoMsg) that the bubbles and buttons set and the sheets clear. Sending, history,
 * typing, recall and mute checks all go through ConversationStore, keyed by chatId. Network or
 * slow work runs inside Api.run, which passes a ui poster for results and routes errors to a toast
 * lambda.
 */
package com.ralvero.yeyu.ui.screens

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvero.yeyu.R
import com.ralvero.yeyu.data.AccountStore
import com.ralvero.yeyu.data.Api
import com.ralvero.yeyu.data.Conversation
import com.ralvero.yeyu.data.ConversationStore
import com.ralvero.yeyu.data.GroupStore
import com.ralvero.yeyu.data.MediaPicker
import com.ralvero.yeyu.data.Message
import com.ralvero.yeyu.data.PushBus
import com.ralvero.yeyu.data.QuickPhraseStore
import com.ralvero.yeyu.ui.components.AccountAvatar
import com.ralvero.yeyu.ui.components.BottomSheet
import com.ralvero.yeyu.ui.components.NetImage
import com.ralvero.yeyu.ui.components.ScreenTopBar
import com.ralvero.yeyu.ui.components.SheetHandle
import com.ralvero.yeyu.ui.components.ZoomableImageViewer
import com.ralvero.yeyu.ui.components.rememberCameraBytes
import com.ralvero.yeyu.ui.components.rememberPhotoBytes
import com.ralvero.yeyu.ui.components.showToast
import com.ralvero.yeyu.ui.theme.bgLight
import com.ralvero.yeyu.ui.theme.brandBlue
import com.ralvero.yeyu.ui.theme.dangerRed
import com.ralvero.yeyu.ui.theme.textHint
import com.ralvero.yeyu.ui.theme.textPrimary
import com.ralvero.yeyu.ui.theme.textSecondary

/** QA 种子会话（本地保留 id -9001，发送被 ConversationStore 忽略）；配对、播放器、留言墙在此树中无对应功能。 */
@Composable
fun ConversationScreen(
    sessionId: Long,
    onBack: () -> Unit,
    onOpenPair: () -> Unit,
    onJumpToMusicPlayer: (Long) -> Unit,
    onOpenWall: () -> Unit,
) = ConversationScreen(chatId = sessionId, onBack = onBack, onChatSettings = {}, onGroupInfo = {}, onNews = {}, onQuickPhrases = {})

/** 会话页：历史（可加载更早）、发送文字/图片/视频/位置、快捷语、撤回/收藏/删除/投诉、拍一拍、看大图、快讯卡片。 */
@Composable
fun ConversationScreen(
    chatId: Long,
    onBack: () -> Unit,
    onChatSettings: () -> Unit,
    onGroupInfo: (Long) -> Unit,
    onNews: (Long) -> Unit,
    onQuickPhrases: () -> Unit,
) {
    // Conversation and messages are read straight from ConversationStore on each recomposition, so
    // the screen follows store updates without keeping its own copies.
    val ctx = LocalContext.current
    val conv = ConversationStore.get(chatId)
    val msgs = ConversationStore.messages(chatId)
    val input = remember { mutableStateOf("") }
    val more = remember { mutableStateOf(false) }
    val quick = remember { mutableStateOf(false) }
    // A counter with no meaning of its own; bumping it after group members are cached makes the
    // bubbles that read it recompose and pick up names and avatars.
    val peerTick = remember { mutableStateOf(0) }
    val actionMsg = remember { mutableStateOf<Message?>(null) }
    val photoMsg = remember { mutableStateOf<Message?>(null) }
    val forwardMsg = remember { mutableStateOf<Message?>(null) }
    val complaint = remember { mutableStateOf(false) }
    val listState = rememberLazyListState()
    // Keyed on chatId, so switching chats disposes the old effect: the store's active chat is
    // reset to 0L on leaving and set again with a fresh history load on entering. Only a non-blank
    // history message is toasted.
    DisposableEffect(chatId) {
        ConversationStore.setActive(chatId)
        ConversationStore.loadHistory(chatId) { if (it.isNotBlank()) showToast(ctx, it) }
        onDispose { ConversationStore.setActive(0L) }
    }
    // The cached phrases are restored before load() is started.
    LaunchedEffect(Unit) { QuickPhraseStore.restoreCached(); QuickPhraseStore.load() }
    // 群聊：成员未缓存时拉一次，气泡头像随 peerTick 刷新
    LaunchedEffect(conv?.targetId) {
        // Returns early for a null conversation or a one-to-one chat; only groups carry members to
        // fetch.
        val gid = conv?.takeIf { it.group }?.targetId ?: return@LaunchedEffect
        // Members are fetched only when the cache is empty; a null group result is ignored and the
        // error argument is not used.
        if (GroupStore.cachedMembers(gid).isEmpty()) GroupStore.detail(gid) { g, _ ->
            if (g != null) { GroupStore.primeMembers(gid, g.members); peerTick.value++ }
        }
    }
    // 新消息或拍一拍到达时滚到底部
    LaunchedEffect(msgs.lastOrNull()?.id, PushBus.lastPat) {
        // The index must count every item the LazyColumn emits, in the same order: the optional
        // "earlier" row, the messages, then the optional pat line. Example: 10 messages, more
        // history and a pat gives total 12, so it scrolls to index 11, the pat line.
        val total = msgs.size + (if (ConversationStore.hasMore(chatId)) 1 else 0) + (if (PushBus.lastPat != null) 1 else 0)
        if (total > 0) listState.scrollToItem(total - 1)
    }
    // A non-empty hint means the user is muted here; the same hint is later passed on with the
    // send and chip actions.
    val muteHint = ConversationStore.blockedByMute(chatId) ?: ""
    val muted = muteHint.isNotEmpty()
    // Gallery and camera photos take the same path, each named with the current time in
    // milliseconds and sent as JPEG.
    val pickPhoto = rememberPhotoBytes { ConversationStore.sendImage(chatId, it, "img_${System.currentTimeMillis()}.jpg", "image/jpeg") }
    val takePhoto = rememberCameraBytes { ConversationStore.sendImage(chatId, it, "img_${System.currentTimeMillis()}.jpg", "image/jpeg") }
    // On cancel uri is null and nothing happens; a stream that cannot be opened or read gives null
    // bytes and a toast instead of a send.
    val pickVideo = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        val bytes = uri?.let { u -> runCatching { ctx.contentResolver.openInputStream(u)?.use { it.readBytes() } }.getOrNull() }
        if (uri == null) return@rememberLauncherForActivityResult
        if (bytes == null) { showToast(ctx, "视频读取失败"); return@rememberLauncherForActivityResult }
        // The MIME type comes from the content resolver, with video/mp4 used when it reports none.
        ConversationStore.sendVideo(chatId, bytes, "video_${System.currentTimeMillis()}.mp4", ctx.contentResolver.getType(uri) ?: "video/mp4")
    }
    // 定位会查地址，放到后台线程
    val locate = { Api.run({ ui -> val p = MediaPicker.currentPlace(ctx); ui { sendLocation(p, { showToast(ctx, it) }, chatId) } }) { showToast(ctx, it) } }
    // If permission is denied, sendLocation still runs, with a null place.
    val locPerm = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { ok ->
        if (ok) locate() else sendLocation(null, { showToast(ctx, it) }, chatId)
    }

    Column(Modifier.fillMaxSize().background(bgLight).windowInsetsPadding(WindowInsets.statusBars).imePadding()) {
        // While the peer is typing, the title is replaced by a typing notice; otherwise it falls
        // back to the conversation title or an empty string.
        val typing = ConversationStore.typing[chatId] == true
        ScreenTopBar(if (typing) "对方正在输入…" else conv?.title ?: "", onBack) {
            // The group-info button exists only for group chats and passes the group's targetId.
            if (conv?.group == true) {
                Icon(painterResource(R.drawable.ic_group), contentDescription = "群聊信息", tint = textPrimary,
                    modifier = Modifier.size(40.dp).clip(CircleShape).clickable { onGroupInfo(conv.targetId) }.padding(9.dp))
            }
            Icon(painterResource(R.drawable.ic_more_horiz_filled), contentDescription = "聊天设置", tint = textPrimary,
                modifier = Modifier.size(40.dp).clip(CircleShape).clickable { onChatSettings() }.padding(8.dp))
        }
        Box(Modifier.weight(1f).fillMaxWidth()) {
            val bg = conv?.background.orEmpty()
            // The background is drawn behind the list; a value Api.mediaUrl does not resolve is
            // used as the URL itself, and quietFail keeps a failed load from showing an error.
            if (bg.isNotBlank()) NetImage(Api.mediaUrl(bg) ?: bg, Modifier.fillMaxSize(), cornerRadius = 0.dp, quietFail = true, maxSize = 1080.dp)
            LazyColumn(Modifier.fillMaxSize(), state = listState, contentPadding = PaddingValues(vertical = 8.dp)) {
                // LoadEarlierButton returns an item-scope lambda, which is invoked here with this.
                if (ConversationStore.hasMore(chatId)) item(key = "earlier") { LoadEarlierButton(chatId)(this) }
                // ConversationMessageItem builds a (scope, index) row renderer once per
                // composition; passing peerTick lets rows react to member caching.
                val row = ConversationMessageItem(msgs, conv, onNews, peerTick, actionMsg, photoMsg)
                // Keys of the form "m-<id>" keep each row's state tied to its message when older
                // history is prepended above it.
                items(msgs.size, key = { "m-${msgs[it].id}" }) { row(this, it) }
                // The pat line is always last, after the messages, which the scroll index above
                // relies on.
                PushBus.lastPat?.let { pat -> item(key = "pat") { SystemLine(pat) } }
            }
        }
        // 快捷语条：「快捷语」面板入口 + 前 3 条短语，点按即发
        val bar = QuickPhraseStore.bar()
        LazyRow(Modifier.fillMaxWidth().background(Color.White).padding(vertical = 6.dp),
            contentPadding = PaddingValues(horizontal = 12.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The fixed "quick" chip opens the phrase sheet; the store's bar phrases follow it.
            item(key = "quick") { QuickPhraseChip(quick) }
            // MuteHintItem gets the mute flag and hint so each chip can block or send the same way
            // the send button does.
            val chip = MuteHintItem(bar, muted, ctx, chatId, muteHint)
            items(bar.size) { chip(this, it) }
        }
        Row(Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 10.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
            // The same button toggles the attachment panel; the label switches between ✕ and ＋ to
            // show the state.
            Text(if (more.value) "✕" else "＋", color = textSecondary, fontSize = 22.sp,
                modifier = Modifier.clip(CircleShape).clickable { more.value = !more.value }.padding(horizontal = 8.dp))
            Box(Modifier.weight(1f).clip(RoundedCornerShape(18.dp)).background(bgLight).padding(horizontal = 12.dp, vertical = 9.dp)) {
                // The placeholder is drawn under the field only while the text is empty.
                if (input.value.isEmpty()) Text("发消息…", color = textHint, fontSize = 15.sp)
                // A typing signal goes out on each edit that leaves non-blank text; clearing the
                // field sends none.
                BasicTextField(value = input.value, onValueChange = {
                    input.value = it
                    if (it.isNotBlank()) ConversationStore.sendTyping(chatId)
                }, textStyle = TextStyle(color = textPrimary, fontSize = 15.sp), maxLines = 4, modifier = Modifier.fillMaxWidth())
            }
            Spacer(Modifier.width(8.dp))
            Text("发送", color = Color.White, fontSize = 14.sp,
                modifier = Modifier.clip(RoundedCornerShape(16.dp)).background(brandBlue).clickable {
                    // SendTextAction returns an action that is invoked at once with the current
                    // text and mute state.
                    ctx.SendTextAction(muted, input.value, chatId, muteHint)()
                    // The input is kept when muted, so the draft survives the mute notice.
                    if (!muted) input.value = ""
                }.padding(horizontal = 14.dp, vertical = 7.dp))
        }
        if (more.value) {
            Row(Modifier.fillMaxWidth().background(Color.White).windowInsetsPadding(WindowInsets.navigationBars).padding(16.dp),
                horizontalArrangement = Arrangement.SpaceAround) {
                // Each entry is ((emoji, caption), action): "🖼" to "照片" to {…} groups left to
                // right, so label.first is the emoji and label.second the caption.
                listOf(
                    "🖼" to "照片" to { pickPhoto() },
                    "📷" to "拍摄" to { takePhoto() },
                    "🎬" to "视频" to { runCatching { pickVideo.launch("video/*") }.onFailure { showToast(ctx, "无法打开相册") } },
                    "📍" to "位置" to {
                        // With permission already granted, location is fetched directly; otherwise
                        // the permission launcher decides, see locPerm.
                        if (ctx.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) locate()
                        else locPerm.launch(Manifest.permission.ACCESS_FINE_LOCATION)
                    },
                ).forEach { (label, go) ->
                    Column(Modifier.clickable { more.value = false; go() }.padding(8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(label.first, fontSize = 26.sp)
                        Text(label.second, color = textSecondary, fontSize = 12.sp)
                    }
                }
            }
        }
    }

    // The panel closes on dismiss, on "管理" (before navigating) and on a phrase tap.
    if (quick.value) {
        BottomSheet(onDismiss = { quick.value = false }) {
            SheetHandle()
            Row(Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
                Text("快捷语", color = textPrimary, fontSize = 17.sp, fontWeight = FontWeight.Bold, modifier = Modifier.weight(1f))
                Text("管理", color = brandBlue, fontSize = 14.sp, modifier = Modifier.clickable { quick.value = false; onQuickPhrases() })
            }
            // Only the phrase text is used; the first pair element is ignored.
            QuickPhraseStore.all().forEach { (_, t) ->
                Text(t, color = textPrimary, fontSize = 15.sp, modifier = Modifier.fillMaxWidth()
                    .clickable(onClick = QuickPhraseSendAction(this, ctx, quick, chatId, t)).padding(horizontal = 24.dp, vertical = 12.dp))
            }
            // The empty notice shows only when the store holds no phrases at all.
            if (QuickPhraseStore.all().isEmpty()) Text("还没有快捷语", color = textHint, fontSize = 14.sp, modifier = Modifier.padding(24.dp))
        }
    }
    // The sheet stays open while actionMsg is set; each action calls close() first so the sheet
    // goes away before any network work.
    actionMsg.value?.let { m ->
        val close = { actionMsg.value = null }
        BottomSheet(onDismiss = close) {
            SheetHandle()
            // Recall is offered only for the user's own messages that are not recalled and not
            // still sending.
            if (m.fromMe && !m.recalled && !m.sending) SheetAction("撤回") {
                close()
                // The time limit is checked when the action is tapped, not when the sheet opens,
                // so a sheet left open too long ends in a toast.
                if (!ConversationStore.canRecall(m)) showToast(ctx, "已超过可撤回时间")
                else ConversationStore.recall(m) { err -> if (err.isNotBlank()) showToast(ctx, err) }
            }
            // Collect and forward need a server message id and are hidden for recalled messages.
            if (m.msgId.isNotBlank() && !m.recalled) {
                SheetAction("收藏") { close(); Api.run({ ui -> ctx.CollectMessageAction(m.msgId, ui) }) { showToast(ctx, it) } }
                SheetAction("转发") { close(); forwardMsg.value = m }
            }
            // Delete and complaint are offered for every message.
            SheetAction("删除") { close(); ConversationStore.deleteLocal(m) }
            SheetAction("投诉", dangerRed) { close(); complaint.value = true }
        }
    }
    forwardMsg.value?.let { m ->
        ForwardSheet(onDismiss = { forwardMsg.value = null }) { ids ->
            forwardMsg.value = null
            // Each chosen conversation gets a fresh raw send with the original type, text, media
            // and duration; a blank media URL is passed as null.
            ids.forEach { ConversationStore.sendRaw(it, m.type, m.text, m.mediaUrl.ifBlank { null }, m.duration) }
            showToast(ctx, "已转发")
        }
    }
    // A blank reason counts as cancel inside reportConversation.
    if (complaint.value) ComplaintSheet(conv?.title ?: "") { reason ->
        complaint.value = false
        reportConversation(ctx, chatId, reason)
    }
    photoMsg.value?.let { p ->
        val images = msgs.filter { it.type == 2 && !it.recalled && it.mediaUrl.isNotBlank() }
        ZoomableImageViewer(images.map { Api.mediaUrl(it.mediaUrl) ?: it.mediaUrl }, images.indexOfFirst { it.id == p.id }) { photoMsg.value = null }
    }
}

/** ComplaintSheet 的回调：空串表示取消；否则提交会话投诉，成功后提示。 */
internal fun reportConversation(ctx: Context, chatId: Long, reason: String) {
    // A blank reason is what ComplaintSheet passes on cancel, so nothing is submitted.
    if (reason.isBlank()) return
    // The report runs in the background; the success toast is posted back through ui, and failures
    // reach the toast lambda.
    Api.run({ ui -> ReportConversation(chatId, reason)(ui); ui { showToast(ctx, "已提交，我们会尽快处理") } }) { showToast(ctx, it) }
}

/** 快捷语面板里点一条：收起面板并发送（群禁言时只提示）。 */
internal fun sendQuickPhrase(scope: ColumnScope, context: Context, panelOpen: MutableState<Boolean>, chatId: Long, text: String) {
    // The panel is closed before sending, and the mute hint is read fresh at tap time.
    panelOpen.value = false
    val hint = ConversationStore.blockedByMute(chatId) ?: ""
    context.SendTextAction(hint.isNotEmpty(), text, chatId, hint)()
}

/** 居中的灰色系统提示（系统消息、撤回提示、拍一拍）。 */
@Composable
internal fun SystemLine(text: String) {
    Box(Modifier.fillMaxWidth().padding(vertical = 6.dp), contentAlignment = Alignment.Center) {
        Text(text, color = textSecondary, fontSize = 12.sp,
            modifier = Modifier.clip(RoundedCornerShape(10.dp)).background(Color(0x14000000)).padding(horizontal = 10.dp, vertical = 4.dp))
    }
}

/** 一条消息：对方在左、自己在右；长按出操作菜单，点图看大图，点快讯卡片开详情，双击对方头像拍一拍。 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun MessageBubble(
    m: Message,
    peerName: String,
    onAction: () -> Unit,
    onPhoto: () -> Unit,
    onOpenPost: () -> Unit,
    conv: Conversation?,
) {
    // One bubble renders each message type: image, video, news card, and a text bubble for
    // everything else. Taps, long presses and double taps on the peer avatar lead to the viewer,
    // action sheet, video intent or pat. Recalled messages return early with a system line.
    val ctx = LocalContext.current
    // Resolved only in group chats, from the cached members; null in one-to-one chats or before
    // members load, which hides the sender name and falls back to the conversation avatar.
    val sender = conv?.takeIf { it.group }?.let { c -> GroupStore.cachedMembers(c.targetId).find { it.user.id == m.fromUserId } }
    if (m.recalled) {
        // Uses the member's display name when known, otherwise peerName.
        SystemLine(if (m.fromMe) "你撤回了一条消息" else "\"${sender?.displayName ?: peerName}\"撤回了一条消息")
        return
    }
    Row(Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = if (m.fromMe) Arrangement.End else Arrangement.Start, verticalAlignment = Alignment.Top) {
        if (!m.fromMe) {
            // Keyed on fromUserId so the gesture detector restarts if the row is reused for
            // another sender; a double tap sends a pat in the background.
            Box(Modifier.pointerInput(m.fromUserId) {
                detectTapGestures(onDoubleTap = { Api.run({ ui -> PatAction(m.fromUserId, ui) }) { showToast(ctx, it) } })
            }) {
                AccountAvatar(sender?.user?.face ?: conv?.emoji ?: "🙂", sender?.user?.avatar ?: conv?.avatar.orEmpty(), 40.dp)
            }
            Spacer(Modifier.width(8.dp))
        } else {
            // For own messages, status 3 shows a red "!" that calls retry; otherwise a message
            // still sending shows a small label.
            if (m.status == 3) Text("!", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(top = 10.dp, end = 6.dp).size(18.dp).clip(CircleShape).background(dangerRed)
                    .clickable { ConversationStore.retry(m) }.padding(start = 6.dp))
            else if (m.sending) Text("发送中", color = textHint, fontSize = 11.sp, modifier = Modifier.padding(top = 12.dp, end = 6.dp))
        }
        // fill = false lets the column shrink to its content while weight caps it at the width
        // left beside the avatar.
        Column(Modifier.weight(1f, fill = false), horizontalAlignment = if (m.fromMe) Alignment.End else Alignment.Start) {
            if (sender != null) Text(sender.displayName, color = textHint, fontSize = 11.sp, modifier = Modifier.padding(bottom = 2.dp))
            // One modifier is shared by all bubble shapes: a long press always opens the action
            // sheet, while a tap acts only on types 2, 4 and 7, and is ignored elsewhere.
            val press = Modifier.combinedClickable(onLongClick = onAction, onClick = {
                when (m.type) {
                    2 -> onPhoto()
                    4 -> runCatching {
                        // The media URL goes through Api.mediaUrl, falling back to the raw value;
                        // if no app can open it or parsing fails, runCatching turns the failure
                        // into a toast.
                        val u = Uri.parse(Api.mediaUrl(m.mediaUrl) ?: m.mediaUrl)
                        ctx.startActivity(Intent(Intent.ACTION_VIEW).setDataAndType(u, "video/*"))
                    }.onFailure { showToast(ctx, "无法播放该视频") }
                    7 -> onOpenPost()
                }
            })
            when (m.type) {
                2 -> Box(Modifier.size(140.dp).clip(RoundedCornerShape(8.dp)).then(press)) {
                    NetImage(Api.mediaUrl(m.mediaUrl) ?: m.mediaUrl, Modifier.fillMaxSize(), cornerRadius = 8.dp)
                }
                4 -> Box(Modifier.size(140.dp, 100.dp).clip(RoundedCornerShape(8.dp)).background(Color(0xFF1E293B)).then(press),
                    contentAlignment = Alignment.Center) { Text("▶", color = Color.White, fontSize = 26.sp) }
                // The news card shows at most two lines of text with a "快讯" label under it.
                7 -> Column(Modifier.widthIn(max = 240.dp).clip(RoundedCornerShape(10.dp)).background(Color.White).then(press).padding(12.dp)) {
                    Text(m.text, color = textPrimary, fontSize = 15.sp, maxLines = 2)
                    Text("快讯", color = textHint, fontSize = 11.sp, modifier = Modifier.padding(top = 6.dp))
                }
                else -> Text(
                    if (m.type == 1) m.text else if (m.type == 6) "📍 ${m.locationName.ifBlank { "位置" }}" else ConversationStore.preview(m),
                    color = if (m.fromMe) Color.White else textPrimary, fontSize = 15.sp,
                    modifier = Modifier.widthIn(max = 260.dp).clip(RoundedCornerShape(10.dp))
                        .background(if (m.fromMe) brandBlue else Color.White).then(press).padding(horizontal = 12.dp, vertical = 9.dp),
                )
            }
        }
        if (m.fromMe) {
            Spacer(Modifier.width(8.dp))
            // The user's own avatar comes from the current account, with a default emoji when none
            // is set.
            AccountAvatar(AccountStore.current.emoji.ifBlank { "🙂" }, AccountStore.current.avatar, 40.dp)
        }
    }
}
