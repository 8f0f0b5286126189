/*
 * Renders a list of collection entries as rows, each with a title, a tag for post entries, and a
 * date and source line, separated by dividers. The caller shares two MutableState holders: manage
 * switches rows into selection mode, and selected holds the chosen msgId values. In selection mode
 * a circular marker shows each row's state, and tapping a row toggles its msgId. Outside that
 * mode, tapping the text of an available post calls onOpenPost with its targetId.
 */
package com.ralvero.yeyu.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralvero.yeyu.data.CollectionItem
import com.ralvero.yeyu.ui.components.DividerLine
import com.ralvero.yeyu.ui.theme.brandBlue
import com.ralvero.yeyu.ui.theme.textHint
import com.ralvero.yeyu.ui.theme.textPrimary

/** 收藏列表内容列 */
internal class CollectionItemsContent(
    private val items: List<CollectionItem>,
    private val manage: MutableState<Boolean>,
    private val selected: MutableState<Set<String>>,
    private val onOpenPost: (Long) -> Unit,
) {
    @Composable
    fun Content() {
        // The index is used only to skip the divider after the last row; an empty list draws
        // nothing.
        items.forEachIndexed { idx, c ->
            Row(Modifier.fillMaxWidth().clickable(enabled = manage.value) {
                // A new set is assigned rather than mutated, so the state holder sees the change;
                // with selected {a}, tapping row a gives {} and tapping row b gives {a, b}.
                selected.value = if (c.msgId in selected.value) selected.value - c.msgId
                                 else selected.value + c.msgId
            }.padding(horizontal = 16.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically) {
                if (manage.value) {
                    // The marker is filled and checked when the row's msgId is in selected, and
                    // outlined only otherwise.
                    val sel = c.msgId in selected.value
                    Box(Modifier.size(20.dp).clip(CircleShape)
                        .background(if (sel) brandBlue else Color.Transparent)
                        .border(1.dp, if (sel) brandBlue else Color(0xFFCCCCCC), CircleShape),
                        contentAlignment = Alignment.Center) {
                        if (sel) Text("✓", color = Color.White, fontSize = 11.sp)
                    }
                    Spacer(Modifier.width(12.dp))
                }

                Column(Modifier.weight(1f).clickable {
                    // This opens a post only outside manage mode, only for kind "post", and only
                    // when the entry is available.
                    if (!manage.value && c.kind == "post" && c.available)
                        onOpenPost(c.targetId)
                }) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        if (c.kind == "post") {
                            Text("快讯", Modifier.background(brandBlue.copy(alpha = 0.1f), RoundedCornerShape(3.dp))
                                .padding(horizontal = 4.dp, vertical = 1.dp),
                                color = brandBlue, fontSize = 10.sp)
                            Spacer(Modifier.width(6.dp))
                        }
                        // Unavailable entries keep their title but draw it in the hint colour.
                        Text(c.title, color = if (c.available) textPrimary else textHint, fontSize = 15.sp,
                            maxLines = 2)
                    }
                    Spacer(Modifier.height(4.dp))
                    // A blank from value falls back to a fixed label, and unavailable entries get
                    // a deleted-content suffix.
                    Text("${c.date} · 来自 ${c.from.ifBlank { "聊天" }}" +
                            if (!c.available) " · 内容已删除" else "",
                        color = textHint, fontSize = 12.sp)
                }
            }
            // Dividers are inset to line up with the row padding.
            if (idx != items.lastIndex) DividerLine(Modifier.padding(start = 16.dp))
        }
    }
}
