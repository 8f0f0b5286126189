package com.ralvero.yeyu.ui.screens

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ralvero.yeyu.data.ConversationStore
import com.ralvero.yeyu.data.FriendStore
import com.ralvero.yeyu.ui.components.AppIcons
import com.ralvero.yeyu.ui.components.DividerLine

@Composable
private fun ContactsEntries(
    onOpenRequests: () -> Unit,
    onOpenGroups: () -> Unit,
    onOpenBlacklist: () -> Unit
) {
    // The subtitle is dropped entirely when there are no requests, instead of showing "0 条记录".
    val requestCount = FriendStore.requests.size
    EntryRow(
        AppIcons.personAdd,
        "新的朋友",
        if (requestCount > 0) "$requestCount 条记录" else null,
        { onOpenRequests() }
    )
    DividerLine(Modifier.padding(start = 62.dp))
    // Number of conversations that are group chats
    val groupCount = ConversationStore.conversations().count { it.group }
    // Unlike requests, the group count is always shown, including "0 个".
    EntryRow(AppIcons.group, "群聊", "$groupCount 个", { onOpenGroups() })
    DividerLine(Modifier.padding(start = 62.dp))
    // The blocked count is likewise shown even when zero.
    EntryRow(AppIcons.delete, "黑名单", "${FriendStore.blocked.size} 人", { onOpenBlacklist() })
    Spacer(Modifier.height(10.dp))
}
