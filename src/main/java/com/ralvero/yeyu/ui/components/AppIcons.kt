/*
 * Maps screen actions and profile fields to drawable resource IDs in one object, and draws any
 * such ID as a small tinted icon on a light rounded tile through RowIcon. Screens pick an ID from
 * AppIcons and pass it to RowIcon, so the choice of icon and the tile styling each live in one
 * place.
 */
package com.ralvero.yeyu.ui.components

import androidx.annotation.DrawableRes
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.ralvero.yeyu.R
import com.ralvero.yeyu.ui.theme.brandBlue

object AppIcons {
    // 账号 / 个人
    val avatar = R.drawable.ic_account_circle
    val profile = R.drawable.ic_person_outline
    val edit = R.drawable.ic_edit
    val settings = R.drawable.ic_settings

    // 帮助 / 反馈
    val about = R.drawable.ic_info
    val help = R.drawable.ic_help_outline
    val feedback = R.drawable.ic_feedback
    val complaint = R.drawable.ic_flag
    val message = R.drawable.ic_chat_bubble_outline
    val email = R.drawable.ic_email

    // 通知 / 联系人
    val notification = R.drawable.ic_notifications
    val mute = R.drawable.ic_volume_off
    val group = R.drawable.ic_group
    val personAdd = R.drawable.ic_person_add
    val person = R.drawable.ic_person

    // 聊天设置
    val search = R.drawable.ic_search
    val star = R.drawable.ic_star_border
    val collections = R.drawable.ic_folder
    val photo = R.drawable.ic_photo_library

    // 我的码 / 标签 / 隐私
    val qrCode = R.drawable.ic_qr_code
    val label = R.drawable.ic_label
    val lock = R.drawable.ic_lock
    val key = R.drawable.ic_vpn_key
    val shield = R.drawable.ic_shield
    val privacy = R.drawable.ic_privacy_tip
    val doc = R.drawable.ic_description
    val thirdParty = R.drawable.ic_cloud

    // 未成年设置
    val teen = R.drawable.ic_school
    val phone = R.drawable.ic_phone
    val devices = R.drawable.ic_devices

    // 登录/账号操作
    val switchAccount = R.drawable.ic_swap_horiz
    val logout = R.drawable.ic_logout
    val delete = R.drawable.ic_delete_outline

    // 个人资料字段图标
    val birthday = R.drawable.ic_cake
    val signature = R.drawable.ic_text_fields
    val planet = R.drawable.ic_public
    val wallet = R.drawable.ic_account_balance_wallet
    val badge = R.drawable.ic_badge
    val company = R.drawable.ic_business

    // 外观 / 字体 / 语言
    val darkMode = R.drawable.ic_dark_mode
    val font = R.drawable.ic_translate
    val palette = R.drawable.ic_palette
    val language = R.drawable.ic_language

    // 存储 / 服务器
    val refresh = R.drawable.ic_refresh
    val server = R.drawable.ic_dns

    // 账号客服
    val service = R.drawable.ic_support_agent
    val warning = R.drawable.ic_error_outline
    val system = R.drawable.ic_settings_applications
    val headset = R.drawable.ic_headset_mic
    val account = R.drawable.ic_account_circle
}

/**
 * 统一的小图标：浅蓝圆角底 + 着色矢量图标。
 */
@Composable
fun RowIcon(
    @DrawableRes iconRes: Int,
    tint: Color = brandBlue
) {
    // The 30dp tile with an 18dp icon centred in it leaves a 6dp margin on each side; clip comes
    // before background so the fill is drawn inside the 9dp rounded corners rather than as a
    // square.
    Box(
        modifier = Modifier
            .size(30.dp)
            .clip(RoundedCornerShape(9.dp))
            .background(Color(0xFFEAF1FD)),
        contentAlignment = Alignment.Center
    ) {
        // With contentDescription null, accessibility services treat the icon as decorative, so
        // any label must come from the surrounding row; the tint recolours the drawable and
        // defaults to brandBlue.
        Icon(
            painter = painterResource(iconRes),
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = tint
        )
    }
}
