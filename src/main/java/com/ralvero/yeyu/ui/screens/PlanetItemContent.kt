package com.ralvero.yeyu.ui.screens

import android.content.Context
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.ralvero.yeyu.data.PlanetModule
import com.ralvero.yeyu.ui.components.showToast

/** 一行模块卡；外部 App 模块点击直接启动，未安装时打开下载地址。 */
private class PlanetItemContent(
    private val items: List<List<PlanetModule>>,
    private val context: Context,
    private val onOpen: (String, String) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
            val rowModules = items[index]
            val onClick: (PlanetModule) -> Unit = { module ->
                val pkg = module.pkg.ifBlank {
                    EXTERNAL_APP_PKG[module.key].orEmpty()
                }
                if (pkg.isNotBlank()) {
                    // A null result means the app was launched. The not-installed result opens
                    // module.url when one is set; any other message is shown as a toast.
                    when (val res = launchExternalApp(context, pkg)) {
                        null -> Unit
                        "暂未安装" -> {
                            if (module.url.isNotBlank()) {
                                openDownloadUrl(context, module.url)
                            } else {
                                showToast(context, res)
                            }
                        }
                        else -> showToast(context, res)
                    }
                } else {
                    // Only modules with no package at all navigate inside the app.
                    onOpen(module.name, routeOf(module))
                }
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 5.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                rowModules.forEach { module ->
                    ModuleImageCard(
                        module = module,
                        modifier = Modifier.weight(1f),
                        onClick = { onClick(module) },
                    )
                }
                // A lone card that is not wide gets a spacer of equal weight, so it keeps about
                // half the row width instead of stretching.
                if (rowModules.size == 1 &&
                    !moduleCardWide(rowModules[0].key)
                ) {
                    Spacer(Modifier.weight(1f))
                }
            }
        }
    }
