/*
 * Shared building blocks for secondary screens, drawn from the theme colours: capsule buttons, a
 * top bar with a back arrow, white grouped cards, tappable settings rows and thin dividers.
 * Screens such as AccountSettingsScreen stack SettingsRow and DividerLine inside SectionCard under
 * a ScreenTopBar.
 */
package com.ralvero.yeyu.ui.components

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvero.yeyu.R
import com.ralvero.yeyu.ui.theme.brandBlue
import com.ralvero.yeyu.ui.theme.dividerColor
import com.ralvero.yeyu.ui.theme.textHint
import com.ralvero.yeyu.ui.theme.textPrimary

/** 主按钮：品牌蓝胶囊，默认占满宽度；不可用时变淡且不响应点击。 */
@Composable
fun PrimaryButton(text: String, enabled: Boolean = true, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // fillMaxWidth comes after the caller's modifier, so a width the caller sets still bounds it.
    // A 22dp corner on a 44dp height gives full half-circle ends, and clipping before clickable
    // keeps the ripple inside the capsule.
    Box(
        modifier.fillMaxWidth().height(44.dp).clip(RoundedCornerShape(22.dp))
            .background(if (enabled) brandBlue else brandBlue.copy(alpha = 0.4f))
            .clickable(enabled = enabled) { onClick() },
        contentAlignment = Alignment.Center,
    ) { Text(text, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Medium, maxLines = 1) }
}

/** 次按钮：白底品牌蓝描边胶囊。 */
@Composable
fun SecondaryButton(text: String, modifier: Modifier = Modifier, onClick: () -> Unit) {
    // Unlike PrimaryButton it adds no width, so it is as wide as its text unless the caller's
    // modifier says otherwise; the border reuses the same shape to follow the curve.
    Box(
        modifier.height(44.dp).clip(RoundedCornerShape(22.dp)).background(Color.White)
            .border(1.dp, brandBlue, RoundedCornerShape(22.dp)).clickable { onClick() },
        contentAlignment = Alignment.Center,
    ) { Text(text, color = brandBlue, fontSize = 15.sp, maxLines = 1) }
}

/**
 * 二级页顶栏：返回 + 标题，右侧放 [trailing] 与 [content]（调用方用哪个名字都行）。
 * 自带状态栏 inset；外层已处理时 inset 已被消费，不会重复。
 */
@Composable
fun ScreenTopBar(
    title: String,
    onBack: () -> Unit,
    trailing: @Composable RowScope.() -> Unit = {},
    content: @Composable RowScope.() -> Unit = {},
) {
    // Inset padding comes before height, so the 52dp bar sits below the status bar instead of
    // sharing its space.
    Row(
        Modifier.fillMaxWidth().windowInsetsPadding(WindowInsets.statusBars).height(52.dp).padding(start = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The 44dp circular box gives the 22dp arrow a larger tap target with a round ripple.
        Box(Modifier.size(44.dp).clip(CircleShape).clickable { onBack() }, contentAlignment = Alignment.Center) {
            Icon(painterResource(R.drawable.ic_arrow_back_filled), contentDescription = "返回", tint = textPrimary, modifier = Modifier.size(22.dp))
        }
        // weight(1f) lets the title take all the space left after the back button and the trailing
        // items, so long titles are ellipsized and trailing content is pushed to the right edge.
        Text(title, color = textPrimary, fontSize = 17.sp, fontWeight = FontWeight.SemiBold, maxLines = 1,
            overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
        // trailing is drawn before content, so when both are given they appear in that order.
        trailing()
        content()
    }
}

/** 白色圆角分组卡片，左右留 12dp。 */
@Composable
fun SectionCard(content: @Composable ColumnScope.() -> Unit) {
    // Padding sits outside the clip, so the 12dp side margins and 4dp vertical gaps stay
    // transparent and only the inner area is white and rounded.
    Column(
        Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp).clip(RoundedCornerShape(14.dp)).background(Color.White),
        content = content,
    )
}

/** 设置行：图标（可无）+ 标题 + 右侧值 + 箭头。 */
@Composable
fun SettingsRow(
    title: String,
    @DrawableRes icon: Int? = null,
    value: String? = null,
    showArrow: Boolean = true,
    onClick: () -> Unit,
) {
    // Padding comes after clickable, so the whole row, including its 16dp by 13dp padding, is one
    // tap target.
    Row(
        Modifier.fillMaxWidth().background(Color.White).clickable { onClick() }.padding(horizontal = 16.dp, vertical = 13.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (icon != null) { RowIcon(icon); Spacer(Modifier.width(12.dp)) }
        Text(title, color = textPrimary, fontSize = 15.sp, modifier = Modifier.weight(1f))
        // Null and empty values both hide the right-hand text.
        if (!value.isNullOrEmpty()) {
            Text(value, color = textHint, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                modifier = Modifier.padding(start = 12.dp))
        }
        if (showArrow) {
            Icon(painterResource(R.drawable.ic_keyboard_arrow_right_filled), contentDescription = null, tint = textHint, modifier = Modifier.size(20.dp))
        }
    }
}

/** 0.5dp 分隔线；左缩进由调用方的 modifier 给出。 */
@Composable
fun DividerLine(modifier: Modifier = Modifier) {
    // The caller's modifier is applied first, so padding(start = 16.dp) shifts the line and
    // fillMaxWidth fills only the width that remains.
    Box(modifier.fillMaxWidth().height(0.5.dp).background(dividerColor))
}
