package com.ralvero.yeyu.ui.screens

import com.ralvero.yeyu.data.ApiService

/**
 * If the settings call throws, the wrapper is never invoked.
 */
internal class UpdateSettings(private val conversationId: Long) : (suspend (suspend (suspend () -> Unit) -> Unit) -> Unit) { override suspend fun invoke(
            block: suspend (suspend () -> Unit) -> Unit,
        ) {
            // The settings are sent right away; the wrapper then gets an empty block.
            ApiService.settings(conversationId, background = "")
            block {}
        }}
