/*
 * Shows the users held in FriendStore.blocked and lets each be removed from the blacklist. On
 * entry it starts FriendStore.syncBlacklist through Api.run with an empty failure handler, so a
 * failed sync shows nothing and the list keeps whatever the store already holds. Each row's 移出
 * button calls FriendStore.unblock and reports the outcome with a toast.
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

/** 黑名单：列出已屏蔽的用户，可逐个移出。 */
@Composable
fun BlacklistScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    // LaunchedEffect(Unit) runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { Api.run({ FriendStore.syncBlacklist() }) {} }
    val list = FriendStore.blocked
    Column(Modifier.fillMaxSize().background(bgLight).windowInsetsPadding(WindowInsets.statusBars)) {
        ScreenTopBar("黑名单", onBack)
        // The empty hint is drawn above the LazyColumn, which is still laid out with no rows.
        if (list.isEmpty()) Text("黑名单为空", color = textHint, fontSize = 14.sp, modifier = Modifier.padding(24.dp))
        LazyColumn(Modifier.weight(1f)) {
            // Rows are keyed by user id, so removing one user does not shift the state of the rows
            // after it.
            items(list, key = { it.id }) { u ->
                Row(Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    AccountAvatar(u.face, u.avatar, 44.dp)
                    Spacer(Modifier.width(12.dp))
                    Column(Modifier.weight(1f)) {
                        Text(u.displayName, color = textPrimary, fontSize = 16.sp)
                        Text("椰屿号 ${u.starNo}", color = textHint, fontSize = 12.sp)
                    }
                    // A null error means success and shows 已移出黑名单; any other value is shown as it
                    // is.
                    PillButton("移出") { FriendStore.unblock(u.id) { err -> showToast(ctx, err ?: "已移出黑名单") } }
                }
                // The 72dp inset is 16dp row padding plus the 44dp avatar plus the 12dp spacer, so
                // the line starts under the name column.
                DividerLine(Modifier.padding(start = 72.dp))
            }
        }
    }
}
