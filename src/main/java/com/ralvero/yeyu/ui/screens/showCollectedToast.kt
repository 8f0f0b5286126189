/*
 * Marks the post as collected in the given state, then shows a fixed toast message.
 */
package com.ralvero.yeyu.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import com.ralvero.yeyu.ui.components.showToast

internal fun showCollectedToast(context: Context, collected: MutableState<Boolean>) { collected.value = true; showToast(context, "已收藏，可在「我的收藏」查看") }
