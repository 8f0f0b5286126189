/*
 * Describes one collected entry; by default it is an available message with zero ids and an empty
 * msgId.
 */
package com.ralvero.yeyu.data

data class CollectionItem(
    val id: Long,
    val title: String,
    val date: String,
    val from: String,
    val msgId: String = "",
    val conversationId: Long = 0L,
    val kind: String = "message",
    val targetId: Long = 0L,
    val available: Boolean = true
)
