/*
 * Carries message text with its conversation id and client-side message id.
 */
package com.ralvero.yeyu.data

data class OutboxItem(val conversationId: Long, val clientMsgId: String, val text: String)
