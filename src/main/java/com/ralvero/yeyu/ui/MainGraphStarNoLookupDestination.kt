/*
 * Acts as a short-lived lookup page. It reads the starNo route argument and hands it to
 * openByStarNo in a coroutine, and meanwhile shows a centred status text on a white full-screen
 * box.
 */
package com.ralvero.yeyu.ui

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.sp
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ralvero.yeyu.ui.theme.textSecondary

internal class MainGraphStarNoLookupDestination(
    private val context: Context,
    private val navController: NavHostController,
) {
    @Composable
    fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
        // An absent argument becomes an empty string, which is still passed on to openByStarNo.
        val raw = entry.arguments?.getString("starNo") ?: ""
        // Because the effect is keyed on the raw value, it runs when the entry enters composition
        // and again only if the argument changes, not on every recomposition. Leaving composition
        // cancels it.
        LaunchedEffect(raw) { openByStarNo(context, navController, raw) }
        Box(modifier = Modifier.fillMaxSize().background(Color.White), contentAlignment = Alignment.Center) {
            Text("查找中…", fontSize = 14.sp, color = textSecondary)
        }
    }
}
