/*
 * Modal bottom sheet built on a Compose Dialog. The dialog registers with DialogBackHandler for
 * back presses and draws its own full-screen scrim. A white column with rounded top corners sits
 * at the bottom and pads itself clear of the navigation bar and keyboard. SheetHandle is the small
 * rounded bar placed at the top of such a sheet.
 */
package com.ralvero.yeyu.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.ralvero.yeyu.ui.theme.textHint

/** 底部面板：半透明遮罩（轻点关闭）+ 底部白色圆角内容区，返回键关闭。 */
@Composable
fun BottomSheet(onDismiss: () -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // usePlatformDefaultWidth = false lets the dialog window span the full width, so the scrim and
    // the sheet can reach the screen edges.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        DialogBackHandler(onDismiss)
        val view = LocalView.current
        // Keyed on the dialog's own view, so this runs once per dialog window rather than on every
        // recomposition.
        LaunchedEffect(view) { disableDecorFitsSystemWindows(view) }
        // The scrim is black at 0x66 alpha, about 40% opacity, and its tap detector is keyed on
        // onDismiss so it restarts with a new callback. The sheet clips before painting white so
        // its top corners are rounded. It applies navigation-bar and IME padding after the
        // background, so the white still reaches the bottom edge behind them.
        Box(
            Modifier.fillMaxSize().background(Color(0x66000000)).pointerInput(onDismiss) { tapToDismissScrim(onDismiss) },
            contentAlignment = Alignment.BottomCenter,
        ) {
            // The sheet's own tap detector takes taps on its content, so they never reach the scrim.
            Column(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(topStart = 20.dp, topEnd = 20.dp)).background(Color.White)
                    .pointerInput(Unit) { logSheetTaps() }
                    .windowInsetsPadding(WindowInsets.navigationBars).imePadding().padding(bottom = 8.dp),
                content = content,
            )
        }
    }
}

/** 面板顶部居中的拖动条。 */
@Composable
fun SheetHandle() {
    // Padding of 10dp above and 6dp below separates the bar from the first row of sheet content.
    Box(Modifier.fillMaxWidth().padding(top = 10.dp, bottom = 6.dp), contentAlignment = Alignment.Center) {
        Box(Modifier.size(36.dp, 4.dp).clip(CircleShape).background(textHint.copy(alpha = 0.5f)))
    }
}
