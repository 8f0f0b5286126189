/*
 * Lists the groups the account belongs to, fetched once through ApiService.myGroups, and passes
 * each group's members to GroupStore.primeMembers before showing them. groups stays null until the
 * first result, which keeps the loading, empty and list states apart. A failed fetch sets an empty
 * list and shows the error as a toast. Tapping a row hands both the group id and the
 * conversationId to onOpen, and the caller decides where to go.
 */
package com.ralvero.yeyu.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvero.yeyu.data.Api
import com.ralvero.yeyu.data.ApiService
import com.ralvero.yeyu.data.GroupInfo
import com.ralvero.yeyu.data.GroupStore
import com.ralvero.yeyu.ui.components.DividerLine
import com.ralvero.yeyu.ui.components.GroupAvatar
import com.ralvero.yeyu.ui.components.ScreenTopBar
import com.ralvero.yeyu.ui.components.showToast
import com.ralvero.yeyu.ui.theme.bgLight
import com.ralvero.yeyu.ui.theme.brandBlue
import com.ralvero.yeyu.ui.theme.textHint
import com.ralvero.yeyu.ui.theme.textPrimary

/** 我的群聊：点开进入群聊（没有会话时由调用方转到群资料）；onCreate（group/create）为发起群聊入口，未传入时不显示。 */
@Composable
fun GroupListScreen(onBack: () -> Unit, onOpen: (Long, Long) -> Unit, onCreate: (() -> Unit)? = null) {
    val ctx = LocalContext.current
    // Null means not loaded yet. An empty list means either no groups were returned or the fetch
    // failed.
    var groups by remember { mutableStateOf<List<GroupInfo>?>(null) }
    LaunchedEffect(Unit) {
        // A failed fetch also ends loading: groups becomes empty, so the 还没有加入群聊 hint appears
        // along with the error toast.
        Api.run({ ui ->
            val list = ApiService.myGroups()
            // Every group's members go to primeMembers before the list is published to the screen.
            list.forEach { GroupStore.primeMembers(it.id, it.members) }
            ui { groups = list }
        }) { groups = emptyList(); showToast(ctx, it) }
    }
    Column(Modifier.fillMaxSize().background(bgLight).windowInsetsPadding(WindowInsets.statusBars)) {
        // The 发起群聊 action appears in the top bar only when onCreate is passed.
        ScreenTopBar("群聊", onBack) {
            if (onCreate != null) Text("发起群聊", color = brandBlue, fontSize = 14.sp, modifier = Modifier.clickable { onCreate() }.padding(8.dp))
        }
        // Copied into a local val so the when below can smart-cast it.
        val list = groups
        when {
            list == null -> Text("加载中…", color = textHint, fontSize = 14.sp, modifier = Modifier.padding(24.dp))
            list.isEmpty() -> Text("还没有加入群聊", color = textHint, fontSize = 14.sp, modifier = Modifier.padding(24.dp))
            else -> LazyColumn(Modifier.weight(1f)) {
                // Rows are keyed by group id, so each row keeps its identity when the list
                // changes.
                items(list, key = { it.id }) { g ->
                    Row(Modifier.fillMaxWidth().background(Color.White).clickable { onOpen(g.id, g.conversationId) }
                        .padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
                        GroupAvatar(g.id, size = 44.dp)
                        Spacer(Modifier.width(12.dp))
                        Text(g.name, color = textPrimary, fontSize = 16.sp, modifier = Modifier.weight(1f))
                        // The count comes from memberCount, not from the size of the members list.
                        Text("${g.memberCount} 人", color = textHint, fontSize = 13.sp)
                    }
                    // 72dp equals the 16dp padding plus the 44dp avatar plus the 12dp spacer, so
                    // the divider lines up with the group name.
                    DividerLine(Modifier.padding(start = 72.dp))
                }
            }
        }
    }
}
