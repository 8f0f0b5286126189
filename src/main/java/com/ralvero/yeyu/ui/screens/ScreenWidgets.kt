/*
 * Small row, editor, avatar, name and chip composables shared by several screens. Each is
 * stateless: values come in as parameters and taps leave through callbacks, so the calling screen
 * owns and updates all state.
 */
package com.ralvero.yeyu.ui.screens

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvero.yeyu.R
import com.ralvero.yeyu.ui.components.AccountAvatar
import com.ralvero.yeyu.ui.components.RowIcon
import com.ralvero.yeyu.ui.theme.brandBlue
import com.ralvero.yeyu.ui.theme.cardGray
import com.ralvero.yeyu.ui.theme.textHint
import com.ralvero.yeyu.ui.theme.textPrimary
import com.ralvero.yeyu.ui.theme.textSecondary

/** 入口行（联系人页顶部）：图标 + 标题 + 可选副标题 + 箭头；分隔线从 62dp 起正好对齐标题。 */
@Composable
fun EntryRow(@DrawableRes icon: Int, title: String, subtitle: String?, onClick: () -> Unit) {
    // clickable comes before padding, so the padded area of the row also takes the tap.
    Row(
        Modifier.fillMaxWidth().background(Color.White).clickable { onClick() }.padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RowIcon(icon)
        Spacer(Modifier.width(16.dp))
        Text(title, color = textPrimary, fontSize = 15.sp, modifier = Modifier.weight(1f))
        // With a null subtitle nothing is drawn here, and the arrow moves up next to the weighted
        // title.
        if (subtitle != null) Text(subtitle, color = textHint, fontSize = 13.sp)
        // A decorative arrow with no content description, tinted like the hint text.
        Icon(painterResource(R.drawable.ic_keyboard_arrow_right_filled), contentDescription = null, tint = textHint, modifier = Modifier.size(20.dp))
    }
}

/** 就地编辑：单行输入框 + 「完成」；点完成或键盘完成键都调用 [onCommit]。 */
@Composable
fun EditInline(value: String, onValueChange: (String) -> Unit, placeholder: String, onCommit: () -> Unit) {
    Row(Modifier.fillMaxWidth().background(Color.White).padding(horizontal = 16.dp, vertical = 8.dp), verticalAlignment = Alignment.CenterVertically) {
        // The Box stacks the placeholder and the field at CenterStart. Both use the same 10dp
        // vertical padding, so the hint sits exactly where typed text begins.
        Box(Modifier.weight(1f).clip(RoundedCornerShape(10.dp)).background(cardGray).padding(horizontal = 12.dp), contentAlignment = Alignment.CenterStart) {
            // The hint shows only for an empty string; a single space is enough to hide it.
            if (value.isEmpty()) Text(placeholder, color = textHint, fontSize = 14.sp, modifier = Modifier.padding(vertical = 10.dp))
            BasicTextField(
                value = value, onValueChange = onValueChange, singleLine = true,
                textStyle = TextStyle(color = textPrimary, fontSize = 14.sp),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { onCommit() }),
                modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
            )
        }
        Spacer(Modifier.width(10.dp))
        // Only the text itself is tappable, not the spacer or the padding around it.
        Text("完成", color = brandBlue, fontSize = 14.sp, modifier = Modifier.clickable { onCommit() })
    }
}

/** 用户头像：有图用图，否则 emoji；[emojiSize] 为 emoji 字号。 */
@Composable
fun UserAvatar(avatar: String, emoji: String, size: Dp, emojiSize: TextUnit) {
    // AccountAvatar takes emoji before avatar, the reverse of this function's own parameter order;
    // keep the swap when editing.
    AccountAvatar(emoji, avatar, size, emojiSize)
}

/** 昵称（粗体）及其下一行的椰屿号；椰屿号为空时只显示昵称。 */
@Composable
fun StarNoText(nickname: String, starNo: String, nameSize: TextUnit, starNoSize: TextUnit) {
    Column {
        // A long nickname is cut to one line with an ellipsis, so the row keeps its height.
        Text(nickname, color = textPrimary, fontSize = nameSize, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        // Blank, not just empty, counts as missing, so a whitespace-only number hides the line.
        if (starNo.isNotBlank()) Text("椰屿号 $starNo", color = textSecondary, fontSize = starNoSize)
    }
}

/** 可选中的胶囊（生日年/月/日），选中为品牌蓝底白字。 */
@Composable
fun PickChip(label: String, selected: Boolean, onClick: () -> Unit) {
    Text(
        label, color = if (selected) Color.White else textPrimary, fontSize = 14.sp,
        modifier = Modifier.padding(4.dp).clip(RoundedCornerShape(16.dp)).background(if (selected) brandBlue else cardGray)
            .clickable { onClick() }.padding(horizontal = 14.dp, vertical = 7.dp),
    )
}
