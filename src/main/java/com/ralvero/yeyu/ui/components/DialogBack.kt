/*
 * Tracks open dialogs in a snapshot state list so AppNav can find and dismiss the topmost one.
 * Each DialogBackHandler adds one entry while it is in composition and removes it on dispose.
 */
package com.ralvero.yeyu.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.compositionLocalWithComputedDefaultOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState

/** 打开中的对话框（后开的在末尾）：所有者 → 关闭回调。由 DialogBackHandler 登记与注销。 */
private val openDialogs = mutableStateListOf<Pair<Any, () -> Unit>>()

/** 最上层打开的对话框，无则 null；AppNav 据此决定返回键是否交给对话框。 */
val localDialogOwner = compositionLocalWithComputedDefaultOf<Any?> { openDialogs.lastOrNull()?.first }

/** 关闭最上层对话框的回调，无对话框时为 null。 */
val localDialogRequestDismiss = compositionLocalWithComputedDefaultOf<(() -> Unit)?> { openDialogs.lastOrNull()?.second }

/**
 * 在对话框内容里调用：对话框在组合中期间登记自己，返回键（含侧滑返回）经 AppNav 调用 [onDismiss]。
 */
@Composable
fun DialogBackHandler(onDismiss: () -> Unit) {
    // The registered entry always calls the newest onDismiss, while the entry itself stays in
    // place in the list.
    val dismiss by rememberUpdatedState(onDismiss)
    // The remembered owner is a unique identity for this dialog and stays the same across
    // recompositions.
    val owner = remember { Any() }
    DisposableEffect(owner) {
        val entry = owner to { dismiss() }
        openDialogs.add(entry)
        // Removal targets this exact entry, so a lower dialog closing first leaves the ones above
        // it registered.
        onDispose { openDialogs.remove(entry) }
    }
}
