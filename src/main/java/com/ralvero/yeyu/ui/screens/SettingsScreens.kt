/*
 * Settings screens: the main list, the font size picker, youth mode, about, and the sign-out
 * confirmation. They read SettingsStore, AppState and AccountStore directly while composing and
 * write back only through those stores' methods. Navigation goes through the callbacks each screen
 * receives, except the feedback entry, which sets NavState.pending. Youth mode toggling runs
 * ApiService.teenMode through Api.run and applies the result inside its ui block. The about screen
 * keeps the chosen document in local state and opens DocSheet while that state is set.
 */
package com.ralvero.yeyu.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvero.yeyu.NavState
import com.ralvero.yeyu.R
import com.ralvero.yeyu.data.AccountStore
import com.ralvero.yeyu.data.Api
import com.ralvero.yeyu.data.ApiService
import com.ralvero.yeyu.data.AppState
import com.ralvero.yeyu.data.SettingsStore
import com.ralvero.yeyu.ui.components.AccountAvatar
import com.ralvero.yeyu.ui.components.AppIcons
import com.ralvero.yeyu.ui.components.DividerLine
import com.ralvero.yeyu.ui.components.PrimaryButton
import com.ralvero.yeyu.ui.components.ScreenTopBar
import com.ralvero.yeyu.ui.components.SecondaryButton
import com.ralvero.yeyu.ui.components.SectionCard
import com.ralvero.yeyu.ui.components.SettingsRow
import com.ralvero.yeyu.ui.components.showToast
import com.ralvero.yeyu.ui.theme.bgLight
import com.ralvero.yeyu.ui.theme.brandBlue
import com.ralvero.yeyu.ui.theme.textHint
import com.ralvero.yeyu.ui.theme.textPrimary
import com.ralvero.yeyu.ui.theme.textSecondary

/** 设置 */
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    onOpenFont: () -> Unit,
    onOpenAbout: () -> Unit,
    onOpenLogout: () -> Unit,
    onOpenAccounts: () -> Unit,
    onOpenProfile: () -> Unit,
    feedbackRoute: String?,
) {
    Column(Modifier.fillMaxSize().background(bgLight).windowInsetsPadding(WindowInsets.statusBars)) {
        ScreenTopBar("设置", onBack)
        // weight(1f) gives the scrolling column all the height left under the top bar, so the
        // cards scroll while the bar stays put.
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            SectionCard {
                SettingsRow("账号与安全", icon = AppIcons.shield, onClick = onOpenAccounts)
                DividerLine(Modifier.padding(start = 16.dp))
                SettingsRow("编辑资料", icon = AppIcons.edit, onClick = onOpenProfile)
            }
            Spacer(Modifier.height(10.dp))
            SectionCard {
                // Shows the name of the current level; if the labels list has no entry at that
                // index, the value is empty.
                SettingsRow("字体大小", icon = AppIcons.font, value = fontLevelLabel(SettingsStore.fontSizeLevel), onClick = onOpenFont)
                // 仅在带 qaFeedback=1 的链接启动时才有投诉与建议入口，经 NavState 打开该路由
                if (feedbackRoute != null) {
                    DividerLine(Modifier.padding(start = 16.dp))
                    // Instead of a callback, this stores the route in NavState.pending, which the
                    // navigation code is expected to pick up.
                    SettingsRow("投诉与建议", icon = AppIcons.feedback, onClick = { NavState.pending = feedbackRoute })
                }
                DividerLine(Modifier.padding(start = 16.dp))
                // The version shown comes from AppState.localVersionName with a v prefix, for
                // example v1.2.0.
                SettingsRow("关于椰屿", icon = AppIcons.about, value = "v${AppState.localVersionName}", onClick = onOpenAbout)
            }
            Spacer(Modifier.height(10.dp))
            SectionCard { SettingsRow("退出登录", icon = AppIcons.logout, onClick = onOpenLogout) }
        }
    }
}

/** 字体档位的名称，取自服务器配置 fontLevels；没有该档时为空 */
fun fontLevelLabel(level: Int): String = SettingsStore.fontLabels.getOrElse(level) { "" }

/** 字体大小：点选档位即生效（主题按 SettingsStore.fontScale 缩放文字） */
@Composable
fun FontSizeScreen(onBack: () -> Unit) {
    // The list index doubles as the stored level. Tapping the third row calls setFontLevel(2), and
    // fontLevelLabel(2) later reads the same entry.
    val labels = SettingsStore.fontLabels
    Column(Modifier.fillMaxSize().background(bgLight).windowInsetsPadding(WindowInsets.statusBars)) {
        ScreenTopBar("字体大小", onBack)
        SectionCard {
            Column(Modifier.padding(16.dp)) {
                Text("预览", fontSize = 12.sp, color = textHint)
                Spacer(Modifier.height(6.dp))
                Text("选择下方档位，聊天和各页面的文字会随之变大或变小。", fontSize = 16.sp, color = textPrimary, lineHeight = 24.sp)
            }
        }
        Spacer(Modifier.height(10.dp))
        SectionCard {
            labels.forEachIndexed { i, label ->
                Row(Modifier.fillMaxWidth().clickable { SettingsStore.setFontLevel(i) }.padding(horizontal = 16.dp, vertical = 14.dp),
                    verticalAlignment = Alignment.CenterVertically) {
                    Text(label, fontSize = 15.sp, color = textPrimary, modifier = Modifier.weight(1f))
                    // The check mark sits on the row whose index equals the stored level; an
                    // out-of-range level checks no row.
                    if (i == SettingsStore.fontSizeLevel) Text("✓", fontSize = 16.sp, color = brandBlue)
                }
                // Dividers go between rows only, never after the last one.
                if (i != labels.lastIndex) DividerLine(Modifier.padding(start = 16.dp))
            }
        }
    }
}

/** 青少年模式：规则说明，凭密码开启或关闭 */
@Composable
fun YouthModeScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // Read once per composition; the title, the hint, the button text and the requested target
    // (!on) all follow this value.
    val on = SettingsStore.youthMode
    var pwd by remember { mutableStateOf("") }
    var busy by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().background(bgLight).windowInsetsPadding(WindowInsets.statusBars).imePadding()) {
        ScreenTopBar("青少年模式", onBack)
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState()).padding(16.dp)) {
            Text(if (on) "青少年模式已开启" else "青少年模式未开启", fontSize = 18.sp, fontWeight = FontWeight.Bold, color = textPrimary)
            Spacer(Modifier.height(10.dp))
            // The rules text from SettingsStore appears only when non-blank, together with its
            // trailing spacer.
            if (SettingsStore.teenRules.isNotBlank()) {
                Text(SettingsStore.teenRules, fontSize = 14.sp, color = textSecondary, lineHeight = 22.sp)
                Spacer(Modifier.height(16.dp))
            }
            // When the feature is not enabled, the password box and the button are replaced by a
            // notice, so no request can be sent.
            if (!SettingsStore.teenEnabled) Text("青少年模式暂未开放", fontSize = 14.sp, color = textHint)
            else {
                // The hint depends on the current state, and the numeric password keyboard masks
                // the input.
                InputBox(pwd, { pwd = it }, if (on) "输入密码以关闭" else "设置青少年模式密码", password = true, keyboard = KeyboardType.NumberPassword)
                Spacer(Modifier.height(16.dp))
                PrimaryButton(text = if (on) "关闭青少年模式" else "开启青少年模式", enabled = !busy, onClick = {
                    busy = true
                    Api.run({ ui ->
                        val now = ApiService.teenMode(!on, pwd) ?: !on
                        // The request asks for the opposite of on. A null reply from teenMode is
                        // taken as success: with on = false, null gives now = true. This block
                        // then clears busy and the password, stores now and shows the matching
                        // toast.
                        ui {
                            busy = false; pwd = ""
                            SettingsStore.updateYouthMode(now)
                            showToast(context, if (now) "青少年模式已开启" else "青少年模式已关闭")
                        }
                    }) { busy = false; showToast(context, it) }
                })
            }
        }
    }
}

/** 关于：版本、检查更新、用户协议与隐私政策 */
@Composable
fun AboutScreen(onBack: () -> Unit) {
    // Holds the document key and title to show; null means no sheet is open.
    var doc by remember { mutableStateOf<Pair<String, String>?>(null) }
    Column(Modifier.fillMaxSize().background(bgLight).windowInsetsPadding(WindowInsets.statusBars)) {
        ScreenTopBar("关于椰屿", onBack)
        Column(Modifier.fillMaxWidth().padding(vertical = 28.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            Image(painterResource(R.drawable.splash_logo), null, Modifier.size(72.dp).clip(RoundedCornerShape(16.dp)))
            Spacer(Modifier.height(10.dp))
            Text("椰屿聊天", fontSize = 18.sp, fontWeight = FontWeight.Bold, color = textPrimary)
            Text("版本 v${AppState.localVersionName}", fontSize = 13.sp, color = textSecondary)
        }
        SectionCard {
            // 发现新版本 appears only when the latest code is strictly greater than the local one; with
            // 12 and 12 the value is empty.
            SettingsRow("检查更新", icon = AppIcons.refresh,
                value = if (AppState.latestVersionCode > AppState.localVersionCode) "发现新版本" else "",
                onClick = { AppState.checkUpdate(true) })
            DividerLine(Modifier.padding(start = 16.dp))
            // The first item of the pair is the key DocSheet receives, and the second is its
            // title.
            SettingsRow("用户协议", icon = AppIcons.doc, onClick = { doc = "user_agreement" to "用户协议" })
            DividerLine(Modifier.padding(start = 16.dp))
            SettingsRow("隐私政策", icon = AppIcons.privacy, onClick = { doc = "privacy_policy" to "隐私政策" })
        }
    }
    // Composed after and outside the column, and only while doc is set; onDismiss sets it back to
    // null, which removes the sheet.
    doc?.let { (key, title) -> DocSheet(key = key, title = title, onDismiss = { doc = null }) }
}

/** 退出登录确认页 */
@Composable
fun LogoutScreen(onBack: () -> Unit, onLogout: () -> Unit) {
    // The profile shown comes from AccountStore.current as it stands at composition.
    val me = AccountStore.current
    Column(Modifier.fillMaxSize().background(bgLight).windowInsetsPadding(WindowInsets.statusBars)) {
        ScreenTopBar("退出登录", onBack)
        Column(Modifier.fillMaxWidth().padding(24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
            AccountAvatar(me.emoji, me.avatar, 64.dp)
            Spacer(Modifier.height(10.dp))
            Text(me.nickname, fontSize = 17.sp, fontWeight = FontWeight.Bold, color = textPrimary)
            // When the stored account has no phone, the login phone from Api is used instead, and
            // either number passes through maskPhone before display.
            Text(maskPhone(me.phone.ifBlank { Api.loginPhone }), fontSize = 13.sp, color = textSecondary)
            Spacer(Modifier.height(16.dp))
            Text("退出后不会删除任何数据，下次登录仍可使用本账号。", fontSize = 13.sp, color = textHint)
            Spacer(Modifier.height(24.dp))
            // This screen only confirms; the actual sign-out is whatever the onLogout callback
            // does.
            PrimaryButton(text = "退出登录", onClick = onLogout)
            Spacer(Modifier.height(10.dp))
            // Cancelling simply goes back, through the same onBack as the top bar.
            SecondaryButton("取消", Modifier.fillMaxWidth(), onBack)
        }
    }
}
