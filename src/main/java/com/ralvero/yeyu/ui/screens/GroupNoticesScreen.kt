package com.ralvero.yeyu.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvero.yeyu.data.GroupNotice
import com.ralvero.yeyu.data.GroupStore
import com.ralvero.yeyu.ui.components.ScreenTopBar
import com.ralvero.yeyu.ui.theme.bgLight
import com.ralvero.yeyu.ui.theme.textHint

/** 群公告历史（新的在前，最新一条可复制）。 */
@Composable
fun GroupNoticesScreen(id: Long, onBack: () -> Unit) {
    val ctx = LocalContext.current
    val list = remember { mutableStateOf<List<GroupNotice>>(emptyList()) }
    var status by remember { mutableStateOf<String?>("加载中…") }
    LaunchedEffect(id) {
        GroupStore.notices(id) { l, err -> list.value = l; status = err ?: if (l.isEmpty()) "暂无群公告" else null }
    }
    Column(Modifier.fillMaxSize().background(bgLight).windowInsetsPadding(WindowInsets.statusBars)) {
        ScreenTopBar("群公告", onBack)
        status?.let { Text(it, color = textHint, fontSize = 14.sp, modifier = Modifier.padding(24.dp)) }
        val items = list.value
        val itemContent = remember(items) { GroupNoticeItemContent(items, list, ctx) }
        LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            items(items.size, key = ItemKeyFunction({ it.id }, items), contentType = GroupNoticeContentType({ it.type }, items)) { i ->
                itemContent(this, i)
            }
        }
    }
}
