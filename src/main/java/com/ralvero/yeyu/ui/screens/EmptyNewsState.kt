/*
 * Shows a centered placeholder for an empty news list. It picks its message from three shared
 * states: whether loading has finished, the search query and the selected category.
 */
package com.ralvero.yeyu.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvero.yeyu.ui.theme.textHint

@Composable
fun EmptyNewsState(loaded: MutableState<Boolean>, query: MutableState<String>, cat: MutableState<String>) {
    Column(
        Modifier.fillMaxWidth().padding(vertical = 80.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text("📭", fontSize = 40.sp)
        Spacer(Modifier.height(10.dp))
        Text(
            when {
                // Order matters here. An unfinished load wins over any query, and a nonblank query
                // wins over the category. So a search typed while loading still shows the loading
                // text.
                !loaded.value -> "加载中…"
                query.value.isNotBlank() -> "没有找到「${query.value}」相关的快讯"
                cat.value == "全部" -> "暂无快讯"
                else -> "该分类下暂无快讯"
            },
            color = textHint, fontSize = 13.sp
        )
    }
}
