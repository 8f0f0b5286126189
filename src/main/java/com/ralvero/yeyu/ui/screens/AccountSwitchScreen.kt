/*
 * Account switcher page. Screen-local state holds the phone, its bound accounts, a loaded flag,
 * the account awaiting removal and a switching flag. reload receives these states on first
 * composition, and AccountSwitchList receives the accounts along with the removal and switching
 * states. A confirmation dialog gates removing an account.
 */
package com.ralvero.yeyu.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvero.yeyu.data.Api
import com.ralvero.yeyu.data.BoundAccount
import com.ralvero.yeyu.ui.components.ScreenTopBar
import com.ralvero.yeyu.ui.components.SectionCard
import com.ralvero.yeyu.ui.components.showToast
import com.ralvero.yeyu.ui.theme.bgLight
import com.ralvero.yeyu.ui.theme.brandBlue
import com.ralvero.yeyu.ui.theme.textHint

/** 切换账号：同一手机号下绑定的账号，点一个切过去，可退出非当前账号，或回登录页登录其他手机号 */
@Composable
fun AccountSwitchScreen(onBack: () -> Unit, onMe: () -> Unit, onBackToAuth: () -> Unit) {
    val ctx = LocalContext.current
    val phone = remember { mutableStateOf<String?>(null) }
    val accounts = remember { mutableStateOf<List<BoundAccount>>(emptyList()) }
    val loaded = remember { mutableStateOf(false) }
    val confirmRemove = remember { mutableStateOf<BoundAccount?>(null) }
    val switching = remember { mutableStateOf(false) }
    // Runs once per entry into composition; reload is given the states to fill, plus the context.
    LaunchedEffect(Unit) { reload(phone, accounts, loaded, ctx) }
    Column(Modifier.fillMaxSize().background(bgLight).windowInsetsPadding(WindowInsets.statusBars)) {
        ScreenTopBar("切换账号", onBack)
        // The header line appears only once phone is non-null.
        phone.value?.let {
            Text("手机号 $it 绑定的账号", color = textHint, fontSize = 13.sp, modifier = Modifier.padding(16.dp))
        }
        // The result of AccountSwitchList(...) is invoked immediately, with no arguments, inside
        // the card's column.
        SectionCard { AccountSwitchList(accounts, ctx, onMe, confirmRemove, switching)() }
        Text("登录其他手机号", color = brandBlue, fontSize = 15.sp, textAlign = TextAlign.Center,
            modifier = Modifier.fillMaxWidth().clickable(onClick = onBackToAuth).padding(20.dp))
    }
    // A non-null confirmRemove shows the dialog, and both confirm and dismiss set it back to null.
    // Confirm clears it before starting RemoveAccountAction, so the dialog closes without waiting
    // for the request.
    confirmRemove.value?.let { acct ->
        ConfirmDialog("退出账号", "确定在本机退出账号「${acct.nickname}」？", confirmText = "退出", danger = true,
            onConfirm = {
                confirmRemove.value = null
                Api.run(RemoveAccountAction(acct, phone, accounts, loaded, ctx)) { showToast(ctx, it) }
            },
            onDismiss = { confirmRemove.value = null })
    }
}
