/*
 * Renders one group notice card for a lazy list. The index picks a notice from items, and that
 * notice counts as latest when it equals the first element of the separately held list state. The
 * latest flag fills the type badge, adds a red marker and shows a full-width button that copies
 * the content to the clipboard.
 */
package com.ralvero.yeyu.ui.screens

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvero.yeyu.data.GroupNotice
import com.ralvero.yeyu.ui.components.SecondaryButton
import com.ralvero.yeyu.ui.theme.bgBrandTint
import com.ralvero.yeyu.ui.theme.brandBlue
import com.ralvero.yeyu.ui.theme.dangerRed
import com.ralvero.yeyu.ui.theme.textHint
import com.ralvero.yeyu.ui.theme.textPrimary

// 群公告列表项：类型标签、时间、内容和操作人；最新一条公告额外提供复制按钮
class GroupNoticeItemContent(
    private val items: List<GroupNotice>,
    private val list: MutableState<List<GroupNotice>>,
    private val context: Context
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // items[index] throws if the index falls outside items, so the lazy list's item count must
        // come from this same items list.
        val notice = items[index]
        // Reading list.value during composition makes a change to that state recompose the card;
        // first() throws on an empty list, so the state must hold a notice whenever a card is
        // drawn.
        val isLatest = notice == list.value.first()

        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(Color.White)
                .padding(horizontal = 14.dp, vertical = 12.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Maps the raw type string to a badge label; any unrecognised or empty value falls
                // back to the generic label.
                val typeLabel = when (notice.type) {
                    "notice" -> "公告"
                    "avatar" -> "群头像"
                    else     -> "通知"
                }
                // The badge inverts its colors for the latest notice: a brand blue fill with white
                // text, otherwise a tinted fill with blue text.
                Text(
                    typeLabel,
                    Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(if (isLatest) brandBlue else bgBrandTint)
                        .padding(horizontal = 7.dp, vertical = 2.dp),
                    color = if (isLatest) Color.White else brandBlue,
                    fontSize = 11.sp
                )
                if (isLatest) {
                    Spacer(Modifier.width(6.dp))
                    Text(
                        "最新",
                        color = dangerRed,
                        fontSize = 11.sp
                    )
                }
                // A weighted spacer takes all leftover row width, pushing the timestamp to the
                // right edge.
                Spacer(Modifier.weight(1f))
                Text(
                    notice.createdAt,
                    color = textHint,
                    fontSize = 11.sp
                )
            }
            Spacer(Modifier.height(8.dp))
            Text(
                notice.content,
                color = textPrimary,
                fontSize = 15.sp,
                lineHeight = 21.sp
            )
            // The operator line is skipped when the name is empty or only whitespace, so no bare
            // prefix is shown.
            if (notice.operator.isNotBlank()) {
                Spacer(Modifier.height(6.dp))
                Text(
                    "by ${notice.operator}",
                    color = textHint,
                    fontSize = 11.sp
                )
            }
            if (isLatest) {
                Spacer(Modifier.height(10.dp))
                // Keying on context and notice keeps one click lambda across recompositions and
                // rebuilds it when either changes, so it never copies a stale notice.
                val onCopy = remember(context, notice) {
                    {
                        // 将公告内容复制到剪贴板
                        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
                        // Replaces the whole primary clip with plain text labelled notice.
                        clipboard.setPrimaryClip(ClipData.newPlainText("notice", notice.content))
                    }
                }
                SecondaryButton("复制内容", Modifier.fillMaxWidth(), onCopy)
            }
        }
    }
}
