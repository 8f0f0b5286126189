/*
 * Collects a group name and a set of picked friend ids, then asks ConversationStore to create the
 * group and opens the resulting conversation. The creating flag disables the button from tap until
 * the callback returns, so a second create cannot start meanwhile. Results arrive on a background
 * thread and are moved to the main dispatcher through the screen's coroutine scope before they
 * touch state or navigation.
 */
package com.ralvero.yeyu.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvero.yeyu.data.ConversationStore
import com.ralvero.yeyu.data.FriendStore
import com.ralvero.yeyu.ui.components.PrimaryButton
import com.ralvero.yeyu.ui.components.ScreenTopBar
import com.ralvero.yeyu.ui.components.showToast
import com.ralvero.yeyu.ui.theme.bgLight
import com.ralvero.yeyu.ui.theme.textHint
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/** 发起群聊：填群名、勾选好友，创建后进入新群的会话。 */
@Composable
fun CreateGroupScreen(onBack: () -> Unit, onOpenConversation: (Long) -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    var name by remember { mutableStateOf("") }
    val picked = remember { mutableStateOf<Set<Long>>(emptySet()) }
    var creating by remember { mutableStateOf(false) }
    val friends = FriendStore.friends
    Column(Modifier.fillMaxSize().background(bgLight).windowInsetsPadding(WindowInsets.statusBars).imePadding()) {
        ScreenTopBar("发起群聊", onBack)
        Box(Modifier.background(Color.White).padding(16.dp)) {
            // Edits that would make the name longer than 20 characters are dropped, not truncated.
            InputBox(name, { if (it.length <= 20) name = it }, "群名称")
        }
        Text("选择好友（已选 ${picked.value.size} 人）", color = textHint, fontSize = 13.sp, modifier = Modifier.padding(horizontal = 16.dp, vertical = 8.dp))
        LazyColumn(Modifier.weight(1f).fillMaxWidth().background(Color.White)) {
            // Rows are keyed by friend id, so selection rows keep their identity if the friend
            // list changes.
            items(friends.size, key = ItemKeyFunction({ it.id }, friends)) { i -> AddMembersItem(friends, picked, i) }
        }
        Box(Modifier.padding(16.dp)) {
            // An empty or whitespace-only name is refused before creating is set, so the button
            // stays usable.
            PrimaryButton(text = if (creating) "创建中…" else "创建", enabled = !creating, onClick = {
                val n = name.trim()
                if (n.isEmpty()) { showToast(ctx, "请输入群名称"); return@PrimaryButton }
                creating = true
                // createGroup 在后台线程回调，回到界面线程再处理
                ConversationStore.createGroup(n, picked.value.toList()) { g, err ->
                    scope.launch(Dispatchers.Main) {
                        // creating is reset on both success and failure; a failure with a blank
                        // error shows a default message.
                        creating = false
                        if (g == null) showToast(ctx, err.ifBlank { "创建失败" })
                        else onOpenConversation(if (g.conversationId > 0) g.conversationId else g.id)
                    }
                }
            })
        }
    }
}
