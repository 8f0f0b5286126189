/*
 * Syncs conversations and then friend requests in sequence.
 */
package com.ralvero.yeyu.ui

import com.ralvero.yeyu.data.ConversationStore
import com.ralvero.yeyu.data.FriendStore
import kotlinx.coroutines.CoroutineScope

/** 同步会话列表与好友申请 */
suspend fun syncConversationsAndFriendRequests(scope: CoroutineScope) {
    runCatching { ConversationStore.sync() }
    // Not wrapped, so any exception here reaches the caller.
    FriendStore.syncRequests()
}
