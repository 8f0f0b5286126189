package com.ralvero.yeyu.ui.screens

import com.ralvero.yeyu.data.ApiService

/**
 * The wrapper runs only after the report call returns, and never if it throws.
 */
internal class ReportConversation(
    private val conversationId: Long,
    private val reason: String,
) : (suspend (suspend (suspend () -> Unit) -> Unit) -> Unit) { override suspend fun invoke(
            block: suspend (suspend () -> Unit) -> Unit,
        ) {
            // The report is sent right away; the wrapper then gets an empty block.
            ApiService.report(2, conversationId, reason)
            block {}
        }}
