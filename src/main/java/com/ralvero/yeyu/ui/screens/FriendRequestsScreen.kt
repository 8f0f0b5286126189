/*
 * Lists friend requests by reading FriendStore.requests directly rather than copying them into
 * local state, and starts FriendStore.syncRequests on entry. Each row's trailing area depends on
 * status and direction. Settled requests show their outcome, outgoing pending ones show 等待验证, and
 * incoming pending ones get reject and accept buttons. The results of those buttons are only shown
 * as toasts.
 */
package com.ralvero.yeyu.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvero.yeyu.data.Api
import com.ralvero.yeyu.data.FriendStore
import com.ralvero.yeyu.ui.components.AccountAvatar
import com.ralvero.yeyu.ui.components.DividerLine
import com.ralvero.yeyu.ui.components.ScreenTopBar
import com.ralvero.yeyu.ui.components.showToast
import com.ralvero.yeyu.ui.theme.bgLight
import com.ralvero.yeyu.ui.theme.textHint
import com.ralvero.yeyu.ui.theme.textPrimary

/** 新的朋友：收到的申请可接受或拒绝；列表随推送 friend.request / friend.accepted 刷新。 */
@Composable
fun FriendRequestsScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    // The sync runs once per visit. Its failure is ignored, so whatever requests are already held
    // stay on screen.
    LaunchedEffect(Unit) { Api.run({ FriendStore.syncRequests() }) {} }
    // The empty hint and the LazyColumn both come from this single read, so they always agree.
    val list = FriendStore.requests
    Column(Modifier.fillMaxSize().background(bgLight).windowInsetsPadding(WindowInsets.statusBars)) {
        ScreenTopBar("新的朋友", onBack)
        if (list.isEmpty()) Text("暂无好友申请", color = textHint, fontSize = 14.sp, modifier = Modifier.padding(24.dp))
        LazyColumn(Modifier.weight(1f)) {
            // Keying rows by request id keeps each row's identity when the list changes.
            items(list, key = { it.id }) { r ->
                Row(Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    // An empty string is passed as the avatar, and a blank emoji falls back to 🙂.
                    AccountAvatar(r.emoji.ifBlank { "🙂" }, "", 44.dp)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(r.nickname, color = textPrimary, fontSize = 16.sp)
                        Text(r.message.ifBlank { "请求添加你为朋友" }, color = textHint, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    when {
                        // Status 0 means pending; 1 reads 已添加 and any other non-zero value reads
                        // 已拒绝. Status is checked before direction, so a settled outgoing request
                        // shows its result instead of 等待验证.
                        r.status != 0 -> Text(if (r.status == 1) "已添加" else "已拒绝", color = textHint, fontSize = 13.sp)
                        r.outgoing -> Text("等待验证", color = textHint, fontSize = 13.sp)
                        else -> {
                            // Neither button reloads anything here, so the row changes only when
                            // the store's list does.
                            PillButton("拒绝", danger = true) { FriendStore.reject(r.id) { err -> showToast(ctx, err ?: "已拒绝") } }
                            Spacer(Modifier.width(8.dp))
                            PillButton("接受") { FriendStore.accept(r.id) { err -> showToast(ctx, err ?: "已添加为好友") } }
                        }
                    }
                }
                // The 72dp inset lines the divider up with the text: 16dp padding plus a 44dp
                // avatar plus a 12dp spacer.
                DividerLine(Modifier.padding(start = 72.dp))
            }
        }
    }
}
