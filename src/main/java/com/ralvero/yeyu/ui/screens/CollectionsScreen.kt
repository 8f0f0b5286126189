/*
 * Lists the items in CollectionStore after loading them through loadCollections on entry, and lets
 * news items be opened through onNews. A 管理 mode, toggled in the top bar, shows a delete button
 * for the ids held in selected; CollectionItemsContent receives the manage and selected states and
 * handles the per-item display and selection. Deletion runs ToggleCollectAction for each selected
 * id in turn, then leaves manage mode on the UI side.
 */
package com.ralvero.yeyu.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvero.yeyu.data.Api
import com.ralvero.yeyu.data.CollectionStore
import com.ralvero.yeyu.ui.components.PrimaryButton
import com.ralvero.yeyu.ui.components.ScreenTopBar
import com.ralvero.yeyu.ui.components.SectionCard
import com.ralvero.yeyu.ui.components.showToast
import com.ralvero.yeyu.ui.theme.bgLight
import com.ralvero.yeyu.ui.theme.brandBlue
import com.ralvero.yeyu.ui.theme.textHint

/** 我的收藏：列表、打开收藏的快讯，「管理」模式下多选删除 */
@Composable
fun CollectionsScreen(onBack: () -> Unit, onNews: (Long) -> Unit) {
    val ctx = LocalContext.current
    val manage = remember { mutableStateOf(false) }
    // A new Set is assigned on each change, so Compose sees a changed value and recomposes.
    val selected = remember { mutableStateOf<Set<String>>(emptySet()) }
    val removing = remember { mutableStateOf(false) }
    LaunchedEffect(Unit) { Api.run({ ui -> loadCollections(ui) }) { showToast(ctx, it) } }
    val items = CollectionStore.items
    Column(Modifier.fillMaxSize().background(bgLight).windowInsetsPadding(WindowInsets.statusBars)) {
        ScreenTopBar("我的收藏", onBack) {
            // The toggle is hidden when there is nothing to manage, and switching either way
            // empties the selection.
            if (items.isNotEmpty()) Text(if (manage.value) "完成" else "管理", color = brandBlue, fontSize = 15.sp,
                modifier = Modifier.clickable { manage.value = !manage.value; selected.value = emptySet() }.padding(horizontal = 16.dp))
        }
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            if (items.isEmpty()) Text("还没有收藏", color = textHint, fontSize = 14.sp, modifier = Modifier.padding(24.dp))
            else SectionCard { CollectionItemsContent(items, manage, selected, onNews).Content() }
        }
        if (manage.value) Box(Modifier.padding(16.dp)) {
            val n = selected.value.size
            // With three ids selected the label reads 删除（3）; the button stays disabled at zero or
            // while removing.
            PrimaryButton(text = "删除（$n）", enabled = n > 0 && !removing.value) {
                removing.value = true
                // toList takes the ids out before the background work, so the batch is fixed even
                // if selected changes meanwhile.
                val ids = selected.value.toList()
                // An exception from one removal stops the forEach, so the ids after it are not
                // processed.
                Api.run({ ui ->
                    // Each removal reloads the store, so the list shrinks as they go.
                    ids.forEach { ToggleCollectAction(it, true, ui) }
                    // All three states are reset together only after every removal has returned.
                    ui { removing.value = false; selected.value = emptySet(); manage.value = false; showToast(ctx, "已删除") }
                }) { removing.value = false; showToast(ctx, it) }
            }
        }
    }
}
