/*
 * Hosts the scanner and decides where a scan result goes: in friend mode, user, number and text
 * results open the add-friend search, while every other result is stored with ScanResult.put and
 * the scanner is popped.
 */
package com.ralvero.yeyu.ui

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.ralvero.yeyu.data.PendingScan
import com.ralvero.yeyu.data.ScanResult
import com.ralvero.yeyu.ui.screens.ScanScreen
import java.net.URLEncoder

@Composable
internal fun AnimatedContentScope.AppNavScanRoute(navController: NavHostController, entry: NavBackStackEntry) {
            // With no mode argument the empty default never equals friend, so every result takes
            // the ScanResult branch.
            val mode = entry.arguments?.getString("mode") ?: ""
            ScanScreen(
                onBack = { navController.popBackStack() },
                onResult = { kind, data ->
                    if (mode == "friend" && (kind == "user" || kind == "maybenumber" || kind == "text")) {
                        // 好友页「扫一扫」：扫到用户/号码/文本时直接跳到新增好友页。
                        PendingScan.clear()
                        // 当前仍在扫一扫页时先把它 pop 掉。
                        if (navController.currentDestination?.route == "scan?mode={mode}") {
                            navController.popBackStack()
                        }
                        // The scanned data is URL-encoded so characters such as & or spaces cannot
                        // break the query string; tab is fixed at 0.
                        go(navController, "addFriend?q=${URLEncoder.encode(data, "UTF-8")}&tab=0") {
                            launchSingleTop = true
                        }
                    } else {
                        ScanResult.put(kind, data)
                        navController.popBackStack()
                    }
                },
            )
}
