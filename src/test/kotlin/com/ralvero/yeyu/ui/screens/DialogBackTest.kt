/*
 * Checks how the back key treats open dialogs when a host adds a BackHandler the way AppNav does.
 * That handler is enabled only while localDialogOwner holds a value, and it calls
 * localDialogRequestDismiss. Stacked dialogs close one per back press, and the complaint sheet
 * reports its cancellation as an empty string. A forced update dialog keeps both itself and the
 * activity open.
 */
package com.ralvero.yeyu.ui.screens

import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.ralvero.yeyu.ui.components.localDialogOwner
import com.ralvero.yeyu.ui.components.localDialogRequestDismiss
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // a plain Application: the parts under test start without the app
class DialogBackTest {
    @get:Rule val compose = createEmptyComposeRule()

    /** The screen under [content], with AppNav's back fallback drawn after it as AppNav draws it. */
    private fun show(content: @Composable () -> Unit): ComponentActivity {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            content()
            // Read at the host level, after content, so the handler follows whatever dialog state
            // the content has provided.
            val open = localDialogOwner.current != null
            val onClose = localDialogRequestDismiss.current
            BackHandler(enabled = open) { onClose?.invoke() }
        }
        return activity
    }

    /**
     * Runs once the UI is idle, so each press acts on the fully recomposed dialogs.
     */
    private fun ComponentActivity.back() = compose.runOnIdle { onBackPressedDispatcher.onBackPressed() }

    @Test
    fun backClosesTheOpenDialogAndTheSheetReportsCancel() {
        var complaint: String? = null
        val activity = show {
            var confirm by remember { mutableStateOf(true) }
            var sheet by remember { mutableStateOf(true) }
            // The sheet is composed first and the confirm dialog after it, so the confirm dialog
            // is the upper one.
            if (sheet) ComplaintSheet("用户 A") { complaint = it; sheet = false }
            if (confirm) ConfirmDialog("删除好友", "确定删除吗？", onConfirm = {}, onDismiss = { confirm = false })
        }
        compose.onNodeWithText("删除好友").assertExists()

        // The first press closes only the upper confirm dialog.
        activity.back()
        compose.onNodeWithText("删除好友").assertDoesNotExist()
        compose.onNodeWithText("投诉与举报").assertExists()

        activity.back()
        compose.onNodeWithText("投诉与举报").assertDoesNotExist()
        // Closing the sheet with back calls its callback with an empty string, not null.
        assertEquals("", complaint)
    }

    @Test
    fun aForcedUpdateStaysOpenAndTakesTheBackKey() {
        val activity = show { UpdateDialog("1.0.90", "修复问题", force = true, onLater = {}, onUpdate = {}) }
        compose.onNodeWithText("发现新版本 v1.0.90").assertExists()

        activity.back()
        compose.onNodeWithText("发现新版本 v1.0.90").assertExists()
        // Had the press fallen through to the activity's default handling, the activity would have
        // started finishing.
        assertFalse(activity.isFinishing)
    }
}
