/*
 * Refreshes the current user and then syncs conversations, one after the other.
 */
package com.ralvero.yeyu.ui

import com.ralvero.yeyu.data.ConversationStore
import com.ralvero.yeyu.data.Session
import kotlinx.coroutines.CoroutineScope

/** 刷新当前用户与会话列表，失败时忽略 */
suspend fun refreshSessionAndConversations(scope: CoroutineScope) {
    // Each call is wrapped on its own, so a failed profile refresh still lets the sync run.
    runCatching { Session.refreshMe() }
    runCatching { ConversationStore.sync() }
}
