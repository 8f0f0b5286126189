/*
 * Renders the bound-account rows for the switch screen and routes each tap. Tapping the current
 * account only shows a toast. Tapping another account starts a switch that the switching flag
 * guards. The exit link only records the account in confirmRemove. switchTo clears the flag in its
 * callback whatever the outcome, and on success lets AppState switch before calling onSwitched.
 */
package com.ralvero.yeyu.ui.screens

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvero.yeyu.data.AppState
import com.ralvero.yeyu.data.AuthFlow
import com.ralvero.yeyu.data.BoundAccount
import com.ralvero.yeyu.ui.components.AccountAvatar
import com.ralvero.yeyu.ui.components.DividerLine
import com.ralvero.yeyu.ui.components.showToast
import com.ralvero.yeyu.ui.theme.brandBlue
import com.ralvero.yeyu.ui.theme.dangerRed
import com.ralvero.yeyu.ui.theme.textHint
import com.ralvero.yeyu.ui.theme.textPrimary

/**
 * 账号切换页的已绑定账号列表：每行一个 AccountRow，行间加分割线。
 */
internal class AccountSwitchList(
    val accounts: MutableState<List<BoundAccount>>,
    val context: Context,
    val onSwitched: () -> Unit,
    val confirmRemove: MutableState<BoundAccount?>,
    val switching: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        accounts.value.forEachIndexed { idx, acct ->
            val remove = if (acct.isCurrent || accounts.value.size <= 1) null else { { confirmRemove.value = acct } }
            AccountRow(acct, remove, {
                if (acct.isCurrent) context.showToast("当前已是该账号")
                else if (!switching.value) switching.switchTo(context, onSwitched, acct)
            })
            // Dividers go only between rows. With three accounts, indices 0 and 1 get one and
            // index 2 does not.
            if (idx != accounts.value.lastIndex) DividerLine(modifier = Modifier.padding(start = 16.dp))
        }
    }
}

/** 一个已绑定账号：头像、昵称、椰屿号；当前账号标「当前」，可退出的账号带「退出」 */
@Composable
private fun AccountRow(acct: BoundAccount, onRemove: (() -> Unit)?, onClick: () -> Unit) {
    Row(Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically) {
        AccountAvatar(acct.emoji.ifBlank { "🙂" }, acct.avatar, 44.dp)
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(acct.nickname, color = textPrimary, fontSize = 16.sp)
            Text("椰屿号 ${acct.starNo}", color = textHint, fontSize = 12.sp)
        }
        if (acct.isCurrent) Text("当前", color = brandBlue, fontSize = 13.sp)
        onRemove?.let { Text("退出", color = dangerRed, fontSize = 13.sp, modifier = Modifier.clickable(onClick = it).padding(start = 12.dp)) }
    }
}

/**
 * 切换到 acct：接口成功即已写入新会话，再由 AppState 按新账号重建各 Store 并回到主壳。
 * 接收者是「切换中」标记，请求期间为 true。
 */
private fun MutableState<Boolean>.switchTo(context: Context, onSwitched: () -> Unit, acct: BoundAccount) {
    value = true
    AuthFlow.switchAccount(acct.id) { r, err ->
        value = false
        if (r == null) showToast(context, err ?: "切换失败")
        else { AppState.switchToAnother(acct.nickname); onSwitched() }
    }
}
