package com.ralvero.yeyu

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect

import com.ralvero.yeyu.data.AppState
import com.ralvero.yeyu.ui.AppNav
import com.ralvero.yeyu.ui.theme.TalkToolTheme

object ComposableSingletons {
  /** Composable lambdas of MainActivity's content. */
  object MainActivityContent {
    /** App navigation; notifies the app state once it is in the foreground. */
    internal val appNavContent: @Composable() () -> Unit = {
      LaunchedEffect(Unit) {
          // Keyed on Unit, so this runs once when the content enters composition, not on each
          // recomposition.
          AppState.onForeground()
      }
      AppNav()
    }

    /** The app content wrapped in the app theme. */
    internal val themedAppContent: @Composable() () -> Unit = {
      TalkToolTheme {
        // Called inside the theme so AppNav picks up its values.
        appNavContent()
      }
    }
  }
}
