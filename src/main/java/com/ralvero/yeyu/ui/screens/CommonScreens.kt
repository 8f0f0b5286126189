/*
 * Shared Compose screens and dialogs: a splash that calls onFinish after a short delay, a privacy
 * consent card, a scrolling document sheet, confirm and update dialogs, and report and forward
 * bottom sheets. Each composable keeps its own remembered UI state and reports results only
 * through its callbacks; the caller decides when a dialog or sheet stops being shown.
 * PrivacyScreen opens DocSheet by storing a "key|label" string and splitting it again when it
 * composes the sheet. DocSheet and ComplaintSheet read from SettingsStore, and ForwardSheet reads
 * from ConversationStore.
 */
package com.ralvero.yeyu.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import com.ralvero.yeyu.BuildConfig
import com.ralvero.yeyu.R
import com.ralvero.yeyu.data.SettingsStore
import com.ralvero.yeyu.ui.components.BottomSheet
import com.ralvero.yeyu.ui.components.PrimaryButton
import com.ralvero.yeyu.ui.components.SheetHandle
import com.ralvero.yeyu.ui.components.showToast
import com.ralvero.yeyu.ui.theme.*
import kotlinx.coroutines.delay

@Composable
fun SplashScreen(onFinish: () -> Unit) {
    // Keying on Unit runs the effect once per entry into composition, so recompositions do not
    // restart the 800 ms wait; if the splash leaves composition first, the coroutine is cancelled
    // and onFinish is not called.
    LaunchedEffect(Unit) { delay(800); onFinish() }
    Box(
        modifier = Modifier.fillMaxSize().background(
            Brush.verticalGradient(listOf(authGradientStart, authGradientMid, authGradientEnd))
        ),
        contentAlignment = Alignment.Center
    ) {
        Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
            Image(painterResource(R.drawable.splash_logo), null, Modifier.size(120.dp))
            Spacer(Modifier.height(14.dp))
            Text("探索·社交·共享", color = Color(0xFFC9D2E8), fontSize = 14.sp)
        }
        // Aligned to the bottom of the outer Box on its own, so the version label stays at the
        // bottom while the logo column stays centred.
        Text("v${BuildConfig.VERSION_NAME}", Modifier.align(Alignment.BottomCenter).padding(bottom = 40.dp), color = Color(0x66FFFFFF), fontSize = 11.sp)
    }
}

@Composable
fun PrivacyScreen(onAgree: () -> Unit) {
    val context = LocalContext.current
    var agreement by remember { mutableStateOf<String?>(null) }   // 形如 "user_agreement|用户协议"
    Box(modifier = Modifier.fillMaxSize().background(bgLight), contentAlignment = Alignment.Center) {
        Column(
            modifier = Modifier.padding(24.dp).fillMaxWidth()
                .clip(RoundedCornerShape(20.dp)).background(Color.White).padding(22.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
        ) {
            Text("欢迎使用椰屿聊天", fontSize = 20.sp, fontWeight = FontWeight.Bold, color = textPrimary)
            Spacer(Modifier.height(12.dp))
            Text("我们非常重视你的个人信息保护。请在使用前仔细阅读《用户协议》《隐私政策》和《第三方信息共享清单》。", fontSize = 14.sp, color = textSecondary, lineHeight = 22.sp)
            Spacer(Modifier.height(10.dp))
            Text("· 我们只在必要范围内收集手机号、昵称、头像等信息\n· 不会向第三方出售你的个人信息\n· 你可以随时注销账号并删除数据", fontSize = 13.sp, color = textSecondary, lineHeight = 21.sp)
            Spacer(Modifier.height(22.dp))
            // The only way forward from this screen; the "不同意" row below only shows a toast and
            // calls no callback.
            PrimaryButton(onClick = { onAgree() }, text = "同意并继续")
            Spacer(Modifier.height(10.dp))
            Row(modifier = Modifier.fillMaxWidth().clickable { showToast(context, "不同意将无法使用 App，可随时退出") }.padding(vertical = 10.dp), horizontalArrangement = Arrangement.Center) {
                Text("不同意", fontSize = 14.sp, color = textHint)
            }
            // 两条文档入口，点开用 BottomSheet 直接看内容（不跳走）
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(16.dp, Alignment.CenterHorizontally)) {
                // Each pair is (label, key); a tap stores "key|label" in agreement, e.g.
                // "privacy_policy|隐私政策", which makes the sheet below appear.
                listOf("用户协议" to "user_agreement", "隐私政策" to "privacy_policy").forEach { (label, key) ->
                    Text(label, fontSize = 12.sp, color = brandBlue, modifier = Modifier.clickable { agreement = "$key|$label" })
                }
            }
        }
    }
    // The sheet is composed only while agreement is non-null, and its onDismiss sets it back to
    // null. For "user_agreement|用户协议", substringBefore gives key "user_agreement" and
    // substringAfter gives title "用户协议".
    agreement?.let { spec ->
        val key = spec.substringBefore('|'); val title = spec.substringAfter('|')
        DocSheet(key = key, title = title, onDismiss = { agreement = null })
    }
}

/** BottomSheet 里滚动展示文档文本（用户协议/隐私政策），按 key 缓存 */
@Composable
fun DocSheet(key: String, title: String, onDismiss: () -> Unit) {
    // Remembering on key resets the text to the loading placeholder whenever a different document
    // is opened, so the previous document's text is not shown under the new title.
    var text by remember(key) { mutableStateOf("加载中…") }
    // Runs again for each new key. A non-blank cached entry is used directly; a missing or blank
    // one triggers loadAgreement, and a blank loaded result is replaced with "<title> 暂未配置" so the
    // sheet is never empty.
    LaunchedEffect(key) {
        val cached = SettingsStore.agreements[key]
        if (!cached.isNullOrBlank()) text = cached
        else SettingsStore.loadAgreement(key) { text = it.ifBlank { "$title 暂未配置" } }
    }
    BottomSheet(onDismiss) {
        SheetHandle()
        Text(title, fontSize = 17.sp, fontWeight = FontWeight.Bold, color = textPrimary, modifier = Modifier.padding(horizontal = 24.dp, vertical = 6.dp))
        // The fixed 420 dp height with its own scroll state lets long documents scroll inside the
        // sheet instead of growing it.
        Column(
            modifier = Modifier.height(420.dp).verticalScroll(rememberScrollState()).padding(horizontal = 24.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
        ) { Text(text, fontSize = 14.sp, color = textPrimary, lineHeight = 23.sp) }
    }
}

/** 居中确认弹窗（危险操作用红色确认钮） */
@Composable
fun ConfirmDialog(title: String, message: String, confirmText: String = "确定", danger: Boolean = false, onConfirm: () -> Unit, onDismiss: () -> Unit) {
    // The same onDismiss is passed to the Dialog's dismiss request, to DialogBackHandler and to
    // the cancel button, so every way of leaving ends in the one callback.
    Dialog(onDismissRequest = onDismiss) {
        com.ralvero.yeyu.ui.components.DialogBackHandler(onDismiss)
        Column(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(Color.White).padding(22.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            Text(title, fontSize = 18.sp, fontWeight = FontWeight.Bold, color = textPrimary)
            Spacer(Modifier.height(10.dp))
            Text(message, fontSize = 14.sp, color = textSecondary, lineHeight = 21.sp)
            Spacer(Modifier.height(20.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                Box(modifier = Modifier.weight(1f).height(46.dp).clip(RoundedCornerShape(23.dp)).background(cardGray).clickable { onDismiss() }, contentAlignment = Alignment.Center) {
                    Text("取消", fontSize = 15.sp, color = textPrimary)
                }
                // danger only switches the confirm colour between dangerRed and brandBlue. Neither
                // button removes the dialog itself; it stays until the caller stops composing
                // ConfirmDialog.
                Box(modifier = Modifier.weight(1f).height(46.dp).clip(RoundedCornerShape(23.dp)).background(if (danger) dangerRed else brandBlue).clickable { onConfirm() }, contentAlignment = Alignment.Center) {
                    Text(confirmText, fontSize = 15.sp, color = Color.White)
                }
            }
        }
    }
}

/**
 * 升级提示弹窗。
 * force=true 时不可关闭。
 */
@Composable
fun UpdateDialog(version: String, notes: String, force: Boolean, onLater: () -> Unit, onUpdate: () -> Unit) {
    // When force is true, the dismiss request and the back handler do nothing and the "稍后再说" row
    // is not composed, so onUpdate is the only action left.
    Dialog(onDismissRequest = { if (!force) onLater() }) {
        com.ralvero.yeyu.ui.components.DialogBackHandler { if (!force) onLater() }
        Column(
            modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(Color.White).padding(22.dp),
            verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start
        ) {
            Text("发现新版本 v$version", fontSize = 19.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(12.dp))
            // Blank notes drop both the text and its spacer, keeping the gap under the title at 12
            // dp.
            if (notes.isNotBlank()) {
                Text(notes, fontSize = 14.sp, color = textSecondary, lineHeight = 22.sp)
                Spacer(Modifier.height(16.dp))
            }
            PrimaryButton(onClick = onUpdate, text = "去浏览器下载")
            Spacer(Modifier.height(8.dp))
            Text("下载完成后按提示手动安装", fontSize = 13.sp, color = textHint)
            if (!force) {
                Spacer(Modifier.height(8.dp))
                Row(modifier = Modifier.fillMaxWidth().clickable { onLater() }.padding(vertical = 10.dp), horizontalArrangement = Arrangement.Center) {
                    Text("稍后再说", fontSize = 14.sp, color = textHint)
                }
            }
        }
    }
}

/** 投诉助手（举报）BottomSheet：选举报原因 + 可填说明，必须选原因才能提交 */
@Composable
fun ComplaintSheet(defaultTarget: String, onSubmit: (String) -> Unit) {
    // The target is taken from defaultTarget only on first composition; a later change to
    // defaultTarget does not update the label.
    var target by remember { mutableStateOf(defaultTarget) }
    var reason by remember { mutableStateOf<String?>(null) }
    var detail by remember { mutableStateOf("") }
    val reasons = SettingsStore.reportReasons
    // Dismissing the sheet reports an empty string, while the submit button always sends at least
    // the chosen reason, so callers can tell a cancel from a report by emptiness.
    BottomSheet(onDismiss = { onSubmit("") }) {
        SheetHandle()
        Text("投诉与举报", fontSize = 17.sp, fontWeight = FontWeight.Bold, color = textPrimary, modifier = Modifier.padding(horizontal = 24.dp, vertical = 6.dp))
        Text("举报对象：$target", fontSize = 12.sp, color = textSecondary, modifier = Modifier.padding(horizontal = 24.dp, vertical = 4.dp))
        // One row per configured reason. Tapping a row replaces the single selected reason, and
        // its dot turns brandBlue when it matches.
        reasons.forEach { r ->
            Row(modifier = Modifier.fillMaxWidth().clickable { reason = r }.padding(horizontal = 24.dp, vertical = 7.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(r, fontSize = 15.sp, color = textPrimary, modifier = Modifier.weight(1f))
                Box(modifier = Modifier.size(18.dp).clip(CircleShape).background(if (reason == r) brandBlue else cardGray))
            }
        }
        Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 8.dp).clip(RoundedCornerShape(12.dp)).background(cardGray).padding(12.dp), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            // The hint sits in the same Row ahead of the field and shows only while detail is
            // empty, so it disappears as soon as text is typed.
            if (detail.isEmpty()) Text("补充说明（选填）", fontSize = 14.sp, color = textHint)
            // An edit that would make the text longer than 200 characters is rejected whole rather
            // than truncated. With 195 characters typed, pasting 10 more leaves detail unchanged.
            BasicTextField(value = detail, onValueChange = { if (it.length <= 200) detail = it }, textStyle = TextStyle(fontSize = 14.sp, color = textPrimary), modifier = Modifier.fillMaxWidth())
        }
        Box(modifier = Modifier.padding(horizontal = 24.dp, vertical = 6.dp)) {
            // The chosen reason is sent, followed by the detail when one is typed ("诈骗：…"). The
            // button is enabled only after a reason is picked, so an empty report is not sent from
            // this button.
            PrimaryButton(onClick = { onSubmit(listOfNotNull(reason, detail.ifBlank { null }).joinToString("：")) }, text = "提交举报", enabled = reason != null)
        }
    }
}

/** 操作菜单的一个纯文字按钮 */
@Composable
private fun BottomAction(text: String, onClick: () -> Unit) {
    // Clipping before clickable keeps the ripple inside the rounded shape, and padding after
    // clickable makes the padding part of the touch area.
    Text(text = text, fontSize = 13.sp, color = textSecondary,
        modifier = Modifier.clip(RoundedCornerShape(16.dp)).clickable { onClick() }.padding(horizontal = 10.dp, vertical = 8.dp))
}

/**
 * 转发到（可多选会话）BottomSheet。调用 onConfirm(选中的会话ID列表)。
 * 会话列表来自 ConversationStore。
 */
@Composable
fun ForwardSheet(onDismiss: () -> Unit, onConfirm: (List<Long>) -> Unit) {
    // Read on every recomposition rather than remembered, so the list reflects whatever
    // ConversationStore returns at that moment.
    val list = com.ralvero.yeyu.data.ConversationStore.conversations()
    // Maps conversation id to picked. Un-picking stores false rather than removing the entry,
    // which is why the count and the result below filter on true values.
    val picked = remember { androidx.compose.runtime.mutableStateMapOf<Long, Boolean>() }
    BottomSheet(onDismiss = onDismiss) {
        com.ralvero.yeyu.ui.components.SheetHandle()
        Text("转发到", fontSize = 17.sp, fontWeight = FontWeight.Bold, color = textPrimary,
            modifier = Modifier.padding(horizontal = 24.dp, vertical = 6.dp))
        Column(modifier = Modifier.height(360.dp).verticalScroll(rememberScrollState())) {
            list.forEach { c ->
                Row(modifier = Modifier.fillMaxWidth().clickable { picked[c.id] = !(picked[c.id] ?: false) }
                    .padding(horizontal = 24.dp, vertical = 11.dp), verticalAlignment = Alignment.CenterVertically) {
                    Text(c.emoji, fontSize = 18.sp); Spacer(Modifier.width(10.dp))
                    Text(c.title, fontSize = 15.sp, color = textPrimary, modifier = Modifier.weight(1f))
                    Box(modifier = Modifier.size(18.dp).clip(CircleShape).background(if (picked[c.id] == true) brandBlue else cardGray))
                }
            }
            // Shown under the (empty) list when there are no conversations, so the scroll area is
            // not left blank.
            if (list.isEmpty()) Text("还没有会话", fontSize = 14.sp, color = textHint, modifier = Modifier.padding(24.dp))
        }
        Box(modifier = Modifier.padding(16.dp)) {
            // Counts only true entries. If conversation A is tapped twice and B once, A is false
            // and B is true, so n is 1, the button reads "转发（1）", and onConfirm receives a list
            // holding only B's id.
            val n = picked.values.count { it }
            PrimaryButton(text = "转发（$n）", enabled = n > 0,
                onClick = { onConfirm(picked.filterValues { it }.keys.toList()) })
        }
    }
}
