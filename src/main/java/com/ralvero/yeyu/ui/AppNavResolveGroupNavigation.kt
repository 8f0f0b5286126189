/*
 * Picks where a scanned group code leads: group info when a preview exists, otherwise a user route
 * or a toast.
 */
package com.ralvero.yeyu.ui

import android.content.Context
import androidx.navigation.NavHostController
import com.ralvero.yeyu.data.ApiService
import com.ralvero.yeyu.ui.components.showToast

/**
 * 群存在则进群信息页（从扫码页进入时先关闭扫码页）；
 * 否则按 fallbackUser 转到用户页，或提示二维码失效。
 */
suspend fun resolveGroupNavigation(
    preview: ApiService.GroupPreview?,
    navController: NavHostController,
    fallbackUser: Boolean,
    groupNo: String,
    context: Context
) {
    when {
        preview != null -> {
            // Removes the scanner first so back skips it. The check compares against the route
            // pattern string.
            if (navController.currentDestination?.route == "scan?mode={mode}") navController.popBackStack()
            navController.go("groupInfo/${preview.id}")
        }
        // Here groupNo is passed as the user route segment.
        fallbackUser -> navController.go("scanUser/$groupNo")
        else -> context.showToast("群不存在或二维码已失效")
    }
}
