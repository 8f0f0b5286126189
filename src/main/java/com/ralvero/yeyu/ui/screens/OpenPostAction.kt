/*
 * Click callback that passes the message's post id on, and does nothing when it is null.
 */
package com.ralvero.yeyu.ui.screens

import com.ralvero.yeyu.data.Message

internal class OpenPostAction(
    private val message: Message,
    private val onOpenPost: (Long) -> Unit,
) : (() -> Unit) { override fun invoke() {
    val postId = message.postId
    if (postId != null) onOpenPost(postId)
} }
