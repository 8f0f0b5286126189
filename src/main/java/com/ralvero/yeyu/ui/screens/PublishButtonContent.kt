/*
 * Draws a publish button and publishes a moment when it is clicked. The caller owns the shared
 * state: saving and uploadingCount decide whether the button is enabled, and text, location and
 * visibility supply the post. A click sets saving, logs an event and calls MomentStore.publish.
 * Its callback clears saving and shows a toast with the result.
 */
package com.ralvero.yeyu.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralvero.yeyu.data.MomentStore
import com.ralvero.yeyu.data.Reporter
import com.ralvero.yeyu.ui.components.PrimaryButton
import com.ralvero.yeyu.ui.components.showToast

internal class PublishButtonContent(
    private val readyUrls: List<String>,
    private val context: Context,
    private val onDone: () -> Unit,
    private val saving: MutableState<Boolean>,
    private val uploadingCount: MutableState<Int>,
    private val text: MutableState<String>,
    private val visibility: MutableState<Int>,
    private val location: MutableState<String>
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Enabled only when not saving, with no upload pending, and with either non-blank text or
        // at least one ready URL; blank text with zero URLs stays disabled.
        PrimaryButton(
            text = if (saving.value) "发布中…" else "发布",
            enabled = !saving.value && uploadingCount.value == 0 &&
                (text.value.isNotBlank() || readyUrls.isNotEmpty()),
            modifier = Modifier.width(90.dp).padding(end = 12.dp)
        ) {
            // Set before the request so that a second tap is blocked until the callback clears it.
            saving.value = true
            Reporter.event(
                "moment_publish",
                mapOf("images" to readyUrls.size, "visibility" to visibility.value)
            )
            MomentStore.publish(
                content = text.value.trim(),
                location = location.value.trim(),
                visibility = visibility.value,
                media = readyUrls
            ) { m, err ->
                saving.value = false
                // An error message takes precedence over a null moment, and onDone runs only on
                // success.
                when {
                    err != null -> context.showToast(err)
                    m == null -> context.showToast("发布失败")
                    else -> { context.showToast("已发布"); onDone() }
                }
            }
        }
    }
}
