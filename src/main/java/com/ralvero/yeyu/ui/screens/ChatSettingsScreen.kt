/*
 * Shows the settings for the conversation chatId as read from ConversationStore.get on each
 * composition; while that returns null only the top bar is drawn and a full resync is started.
 * Three booleans control the background menu, the clear confirmation and the complaint sheet, each
 * drawn after the main column. A new background goes photo picker, upload, setBackground;
 * restoring the default runs UpdateSettings and then ConversationStore.sync. Clearing messages
 * leaves the screen through onLeave only when the callback's error text is blank.
 */
package com.ralvero.yeyu.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvero.yeyu.data.Api
import com.ralvero.yeyu.data.ApiService
import com.ralvero.yeyu.data.ConversationStore
import com.ralvero.yeyu.ui.components.AccountAvatar
import com.ralvero.yeyu.ui.components.AppIcons
import com.ralvero.yeyu.ui.components.ChoiceDialog
import com.ralvero.yeyu.ui.components.DividerLine
import com.ralvero.yeyu.ui.components.GroupAvatar
import com.ralvero.yeyu.ui.components.ScreenTopBar
import com.ralvero.yeyu.ui.components.SectionCard
import com.ralvero.yeyu.ui.components.SettingsRow
import com.ralvero.yeyu.ui.components.rememberPhotoBytes
import com.ralvero.yeyu.ui.components.showToast
import com.ralvero.yeyu.ui.theme.bgLight
import com.ralvero.yeyu.ui.theme.textPrimary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** 聊天设置：置顶、免打扰、聊天背景、清空聊天记录、投诉；群聊可进群资料。 */
@Composable
fun ChatSettingsScreen(chatId: Long, onBack: () -> Unit, onLeave: () -> Unit, onOpenGroupInfo: (Long) -> Unit) {
    val ctx = LocalContext.current
    val conv = ConversationStore.get(chatId)
    val confirmClear = remember { mutableStateOf(false) }
    val bgMenu = remember { mutableStateOf(false) }
    val complaint = remember { mutableStateOf(false) }
    // Used by the clear callback to switch to Dispatchers.Main before touching the UI.
    val scope = rememberCoroutineScope()
    // Keyed on chatId; conv here is the one read in the composition that launched the effect, so a
    // later arrival of the chat does not restart it.
    LaunchedEffect(chatId) { if (conv == null) ConversationStore.resyncAll() }
    // 从相册选图 → 上传 → 设为本会话背景
    val pickBg = rememberPhotoBytes { bytes ->
        Api.run({ ui ->
            val url = ApiService.uploadMedia(bytes, "bg_${System.currentTimeMillis()}.jpg", "image/jpeg")
            // A null or blank URL counts as a failed upload; otherwise the URL is stored as this
            // chat's background.
            ui { if (url.isNullOrBlank()) showToast(ctx, "上传失败") else { ConversationStore.setBackground(chatId, url); showToast(ctx, "已设置聊天背景") } }
        }) { showToast(ctx, it) }
    }
    Column(Modifier.fillMaxSize().background(bgLight).windowInsetsPadding(WindowInsets.statusBars)) {
        ScreenTopBar("聊天设置", onBack)
        if (conv != null) {
            SectionCard {
                Row(Modifier.fillMaxWidth().padding(16.dp), verticalAlignment = Alignment.CenterVertically) {
                    if (conv.group) GroupAvatar(conv.targetId, conv.emoji, size = 52.dp) else AccountAvatar(conv.emoji, conv.avatar, 52.dp)
                    Spacer(Modifier.width(14.dp))
                    Text(conv.title, color = textPrimary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold)
                }
                if (conv.group) {
                    DividerLine()
                    // Group info opens with the group's targetId, not the chat id.
                    SettingsRow("群聊信息", icon = AppIcons.group, onClick = { onOpenGroupInfo(conv.targetId) })
                }
            }
            Spacer(Modifier.height(10.dp))
            SectionCard {
                SettingsRow("置顶聊天", icon = AppIcons.label, value = if (conv.pinned) "已开启" else "未开启", showArrow = false,
                    onClick = { ConversationStore.setPinned(chatId, !conv.pinned) })
                DividerLine()
                SettingsRow("消息免打扰", icon = AppIcons.mute, value = if (conv.muted) "已开启" else "未开启", showArrow = false,
                    onClick = { ConversationStore.setMuted(chatId, !conv.muted) })
                DividerLine()
                // A blank background reads as 默认, anything else as 自定义.
                SettingsRow("设置聊天背景", icon = AppIcons.photo, value = if (conv.background.isBlank()) "默认" else "自定义",
                    onClick = { bgMenu.value = true })
            }
            Spacer(Modifier.height(10.dp))
            SectionCard {
                // ClearChatRow returns a composable that is invoked at once; it gets confirmClear
                // so its tap can open the dialog below.
                ClearChatRow(confirmClear)()
                DividerLine()
                SettingsRow("投诉", icon = AppIcons.complaint, onClick = { complaint.value = true })
            }
        }
    }
    if (bgMenu.value) {
        // Index 0 opens the photo picker; any other index resets the background through
        // UpdateSettings in the background block and then resyncs the store.
        ChoiceDialog("聊天背景", listOf("从相册选择", "恢复默认"), onPick = { i ->
            bgMenu.value = false
            if (i == 0) pickBg()
            else Api.run({ ui -> UpdateSettings(chatId)(ui); ConversationStore.sync() }) { showToast(ctx, it) }
        }, onDismiss = { bgMenu.value = false })
    }
    if (confirmClear.value) {
        // With conv null the name in the message falls back to an empty string.
        ConfirmDialog("清空聊天记录", "确定清空与「${conv?.title ?: ""}」的聊天记录吗？", confirmText = "清空", danger = true,
            onConfirm = {
                confirmClear.value = false
                // 成功的回调来自后台线程，切回主线程再提示、离开
                ConversationStore.clearMessages(chatId) { err ->
                    scope.launch(Dispatchers.Main) { if (err.isNotBlank()) showToast(ctx, err) else { showToast(ctx, "已清空"); onLeave() } }
                }
            }, onDismiss = { confirmClear.value = false })
    }
    // The sheet closes before the report is sent, and the chat title falls back to empty when conv
    // is null.
    if (complaint.value) ComplaintSheet(conv?.title ?: "") { reason ->
        complaint.value = false
        reportConversation(ctx, chatId, reason)
    }
}
