/*
 * Builds a settings row that, when clicked, only sets a shared confirmation flag to true. Clearing
 * the chat is left to whatever code watches that flag.
 */
package com.ralvero.yeyu.ui.screens

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.ralvero.yeyu.ui.components.AppIcons
import com.ralvero.yeyu.ui.components.SettingsRow

internal class ClearChatRow(private val confirmClear: MutableState<Boolean>) : @Composable () -> Unit { @Composable
        override fun invoke() {
            SettingsRow(
                "清空聊天记录",
                icon = AppIcons.delete,
                showArrow = false,
                onClick = { confirmClear.value = true },
            )
        }}
