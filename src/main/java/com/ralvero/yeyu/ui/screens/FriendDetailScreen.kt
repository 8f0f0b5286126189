/*
 * Shows one user's profile and the actions that fit that user's relation to the current account.
 * The detail loaded by FriendStore.detail chooses the layout. Friends get a remark editor and a
 * 发消息 that opens the conversation through openWith. Non-friends get an add button and a chat entry
 * that only reaches an existing conversation. Anyone but yourself gets block/unblock, and friends
 * also get delete. load() runs again after each change that alters detail. Block and delete go
 * through the confirm string, which picks the dialog drawn after the main column. Up to three
 * recent moments are fetched once per friendId.
 */
package com.ralvero.yeyu.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvero.yeyu.data.AccountStore
import com.ralvero.yeyu.data.Api
import com.ralvero.yeyu.data.ApiService
import com.ralvero.yeyu.data.ConversationStore
import com.ralvero.yeyu.data.FriendStore
import com.ralvero.yeyu.data.Moment
import com.ralvero.yeyu.ui.components.AccountAvatar
import com.ralvero.yeyu.ui.components.AppIcons
import com.ralvero.yeyu.ui.components.PrimaryButton
import com.ralvero.yeyu.ui.components.ScreenTopBar
import com.ralvero.yeyu.ui.components.SecondaryButton
import com.ralvero.yeyu.ui.components.SectionCard
import com.ralvero.yeyu.ui.components.SettingsRow
import com.ralvero.yeyu.ui.components.showToast
import com.ralvero.yeyu.ui.theme.bgLight
import com.ralvero.yeyu.ui.theme.dangerRed
import com.ralvero.yeyu.ui.theme.textHint
import com.ralvero.yeyu.ui.theme.textPrimary
import com.ralvero.yeyu.ui.theme.textSecondary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** 用户资料：备注、发消息、朋友圈最近动态、加好友、拉黑/移出黑名单、删除好友。 */
@Composable
fun FriendDetailScreen(
    friendId: Long,
    onBack: () -> Unit,
    onMessageClick: (Long) -> Unit,
    onChatClick: (Long) -> Unit,
) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    // Null while loading or after a failed load. Its user can also be null on its own, and the
    // header treats that case as a missing or closed account.
    var detail by remember { mutableStateOf<FriendStore.Detail?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    var moments by remember { mutableStateOf<List<Moment>>(emptyList()) }
    // editRemark swaps the remark row for an inline editor. remarkText is the editor's draft.
    var editRemark by remember { mutableStateOf(false) }
    var remarkText by remember { mutableStateOf("") }
    // Holds "block" or "delete" to choose the dialog at the end of the screen; null shows no
    // dialog.
    var confirm by remember { mutableStateOf<String?>(null) }
    // One callback writes all three states. A reload therefore discards any unsaved remark draft
    // and resets it to the saved remark, or to "" when detail is null.
    fun load() = FriendStore.detail(friendId) { d, err -> detail = d; error = err; remarkText = d?.remark.orEmpty() }
    // Keyed on friendId, so opening the screen for another user refetches both the profile and the
    // moments.
    LaunchedEffect(friendId) {
        load()
        // Only the first three items of the returned page are kept. The empty error handler means
        // a failed fetch simply leaves the 暂无动态 placeholder.
        Api.run({ ui -> val page = ApiService.moments(friendId); ui { moments = page.list.take(3) } }) {}
    }

    Column(Modifier.fillMaxSize().background(bgLight).windowInsetsPadding(WindowInsets.statusBars).imePadding()) {
        ScreenTopBar("详细资料", onBack)
        val d = detail
        val u = d?.user
        // Three outcomes: the error text if there is one; 加载中… while detail is still null;
        // 该用户不存在或已注销 when detail arrived without a user.
        if (d == null || u == null) {
            Text(error ?: if (d == null) "加载中…" else "该用户不存在或已注销", color = textHint, fontSize = 14.sp, modifier = Modifier.padding(24.dp))
        } else Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            Row(Modifier.fillMaxWidth().background(Color.White).padding(20.dp), verticalAlignment = Alignment.CenterVertically) {
                AccountAvatar(u.face, u.avatar, 64.dp)
                Spacer(Modifier.width(16.dp))
                Column(Modifier.weight(1f)) {
                    // A non-blank remark replaces the nickname as the title, and the nickname then
                    // moves to its own line below.
                    Text(d.remark.ifBlank { u.nickname }, color = textPrimary, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                    if (d.remark.isNotBlank()) Text("昵称：${u.nickname}", color = textSecondary, fontSize = 13.sp)
                    Text("椰屿号：${u.starNo}", color = textSecondary, fontSize = 13.sp)
                    if (u.signature.isNotBlank()) Text(u.signature, color = textHint, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
            }
            Spacer(Modifier.height(10.dp))
            // Remark editing is offered only when the users are friends.
            if (d.isFriend) SectionCard {
                if (editRemark) EditInline(
                    value = remarkText,
                    onValueChange = { if (it.length <= 20) remarkText = it },
                    placeholder = "备注名",
                    onCommit = {
                        FriendStore.setRemark(friendId, remarkText.trim()) { err ->
                            if (err != null) showToast(ctx, err) else { editRemark = false; showToast(ctx, "备注已修改"); load() }
                        }
                    }
                ) else SettingsRow(title = "设置备注", icon = AppIcons.edit, value = d.remark, onClick = { editRemark = true })
            }
            Spacer(Modifier.height(10.dp))
            SectionCard {
                Text("朋友圈", color = textPrimary, fontSize = 15.sp, modifier = Modifier.padding(start = 16.dp, top = 12.dp))
                if (moments.isEmpty()) Text("暂无动态", color = textHint, fontSize = 13.sp, modifier = Modifier.padding(16.dp))
                moments.forEach { m ->
                    Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp)) {
                        // A moment with no text is shown as [图片].
                        Text(m.content.ifBlank { "[图片]" }, color = textPrimary, fontSize = 14.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                        Text(m.createdAt, color = textHint, fontSize = 11.sp)
                    }
                }
                Spacer(Modifier.height(6.dp))
            }
            Column(Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                if (d.isFriend) {
                    PrimaryButton(text = "发消息", onClick = {
                        // openWith 在后台线程回调，回到界面线程再跳转
                        ConversationStore.openWith(friendId) { c, err -> scope.launch(Dispatchers.Main) { if (c != null) onMessageClick(c.id) else showToast(ctx, err) } }
                    })
                } else {
                    // The add button is hidden for blocked users and for your own account. The
                    // greeting is built from the current account's nickname.
                    if (!d.blocked && u.id != AccountStore.currentId) PrimaryButton(text = "添加到通讯录", onClick = {
                        FriendStore.apply(friendId, "我是${AccountStore.nickname}") { needVerify, cid, err ->
                            when {
                                err != null -> showToast(ctx, err)
                                // When no verification is needed and a positive conversation id
                                // comes back, the screen jumps straight into that chat. In every
                                // other case it only reports that the request was sent.
                                !needVerify && cid != null && cid > 0 -> onMessageClick(cid)
                                else -> showToast(ctx, "已发送好友申请")
                            }
                        }
                    })
                    // 非好友只能进入已有的会话
                    val cid = ConversationStore.conversations().find { it.type == 1 && it.targetId == friendId }?.id ?: 0L
                    // With no matching type-1 conversation, cid stays 0 and onChatClick receives
                    // 0.
                    SecondaryButton("发消息", Modifier.fillMaxWidth()) { onChatClick(cid) }
                }
            }
            // Block and delete are never offered on your own profile.
            if (u.id != AccountStore.currentId) Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.SpaceEvenly) {
                Text(if (d.blocked) "移出黑名单" else "加入黑名单", color = dangerRed, fontSize = 14.sp, modifier = Modifier.clickable {
                    // Unblocking runs at once without a dialog and reloads whether or not it
                    // failed. Blocking only sets confirm, which opens the dialog.
                    if (d.blocked) FriendStore.unblock(friendId) { err -> showToast(ctx, err ?: "已移出黑名单"); load() } else confirm = "block"
                }.padding(10.dp))
                if (d.isFriend) Text("删除好友", color = dangerRed, fontSize = 14.sp, modifier = Modifier.clickable { confirm = "delete" }.padding(10.dp))
            }
        }
    }
    // Both dialogs reset confirm before calling the store, so they close immediately. Block then
    // reloads the profile. A successful delete leaves the screen through onBack instead of
    // reloading.
    when (confirm) {
        "block" -> ConfirmDialog("加入黑名单", "加入黑名单后，你将不再收到对方的消息", "加入", danger = true, onConfirm = {
            confirm = null
            FriendStore.block(friendId) { err -> showToast(ctx, err ?: "已加入黑名单"); load() }
        }, onDismiss = { confirm = null })
        "delete" -> ConfirmDialog("删除好友", "将同时删除与该联系人的好友关系", "删除", danger = true, onConfirm = {
            confirm = null
            FriendStore.delete(friendId) { err -> if (err != null) showToast(ctx, err) else { showToast(ctx, "已删除好友"); onBack() } }
        }, onDismiss = { confirm = null })
    }
}
