/*
 * Shows the user's bean balance with total income and spending, and a paged list of transactions
 * where tapping a row opens a detail sheet. One load lambda fetches the account and a page through
 * ApiService and passes both, together with the screen's state holders, to loadBeanLogs. The first
 * call passes more = false, and the 加载更多 link calls it with true. The stored cursor decides
 * whether more pages are offered, because the link appears only while it is non-null.
 */
package com.ralvero.yeyu.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvero.yeyu.data.Api
import com.ralvero.yeyu.data.ApiService
import com.ralvero.yeyu.data.BeanAccount
import com.ralvero.yeyu.data.BeanTxn
import com.ralvero.yeyu.ui.components.BottomSheet
import com.ralvero.yeyu.ui.components.DividerLine
import com.ralvero.yeyu.ui.components.ScreenTopBar
import com.ralvero.yeyu.ui.components.SectionCard
import com.ralvero.yeyu.ui.components.SheetHandle
import com.ralvero.yeyu.ui.components.showToast
import com.ralvero.yeyu.ui.theme.BrandBlueDeep
import com.ralvero.yeyu.ui.theme.bgLight
import com.ralvero.yeyu.ui.theme.brandBlue
import com.ralvero.yeyu.ui.theme.dangerRed
import com.ralvero.yeyu.ui.theme.textHint
import com.ralvero.yeyu.ui.theme.textPrimary

/** 悦豆：余额与收支合计、流水列表（分页），点一条看详情 */
@Composable
fun BeanLogsScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    // Stays null until the first load returns; meanwhile the balance card falls back to a default
    // BeanAccount.
    val account = remember { mutableStateOf<BeanAccount?>(null) }
    val logs = remember { mutableStateOf<List<BeanTxn>>(emptyList()) }
    val cursor = remember { mutableStateOf<Long?>(null) }
    // Separates not loaded yet from loaded with no rows, so 暂无流水 does not show before the first
    // response arrives.
    val loaded = remember { mutableStateOf(false) }
    // The transaction shown in the detail sheet; null hides the sheet.
    val detail = remember { mutableStateOf<BeanTxn?>(null) }
    // more = false loads the account and the first page; true appends the page after cursor.
    val load = { more: Boolean ->
        Api.run({ ui ->
            val acc = ApiService.beanAccount()
            // The account is fetched again on every load, also when appending, so the balance card
            // refreshes with each page. Only more = true sends the stored cursor.
            val page = ApiService.transactions(if (more) cursor.value else null)
            // Failures go to the second lambda, which only shows a toast and leaves the current
            // list and cursor as they were.
            ui { loadBeanLogs(acc, more, page, account, logs, cursor, loaded) }
        }) { showToast(ctx, it) }
    }
    // Runs once when the screen enters composition, loading the account and the first page.
    LaunchedEffect(Unit) { load(false) }
    Column(Modifier.fillMaxSize().background(bgLight).windowInsetsPadding(WindowInsets.statusBars)) {
        ScreenTopBar("我的悦豆", onBack)
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            val acc = account.value ?: BeanAccount()
            Column(Modifier.fillMaxWidth().padding(12.dp).clip(RoundedCornerShape(16.dp))
                .background(Brush.horizontalGradient(listOf(brandBlue, BrandBlueDeep))).padding(20.dp)) {
                Text("悦豆余额", color = Color.White.copy(alpha = .8f), fontSize = 13.sp)
                Text("${acc.balance}", color = Color.White, fontSize = 32.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(24.dp)) {
                    Text("累计收入 ${acc.totalIn}", color = Color.White, fontSize = 13.sp)
                    Text("累计支出 ${acc.totalOut}", color = Color.White, fontSize = 13.sp)
                }
            }
            SectionCard {
                if (loaded.value && logs.value.isEmpty()) Text("暂无流水", color = textHint, fontSize = 13.sp, modifier = Modifier.padding(16.dp))
                // Rows are composed in a plain forEach inside a scrolling Column. Each row's click
                // is built by BeanTxnDetailAction from its transaction and the detail holder.
                logs.value.forEachIndexed { i, t ->
                    Row(Modifier.fillMaxWidth().clickable(onClick = BeanTxnDetailAction(t, detail)).padding(horizontal = 16.dp, vertical = 12.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        Column(Modifier.weight(1f)) {
                            Text(t.title, color = textPrimary, fontSize = 15.sp)
                            Text(t.createdAt, color = textHint, fontSize = 12.sp)
                        }
                        // signed adds a plus only for positive amounts: 5 shows +5, -3 shows -3 as
                        // is, and 0 shows 0. Zero is colored like income because the color test is
                        // >= 0.
                        Text(signed(t.changeAmount), color = if (t.changeAmount >= 0) brandBlue else dangerRed, fontSize = 16.sp)
                    }
                    // No divider follows the last row, so the card ends without a line.
                    if (i != logs.value.lastIndex) DividerLine(Modifier.padding(start = 16.dp))
                }
            }
            // Shown only while a cursor is stored; each tap starts another load that appends the
            // next page.
            if (cursor.value != null) Text("加载更多", color = brandBlue, fontSize = 14.sp, textAlign = TextAlign.Center,
                modifier = Modifier.fillMaxWidth().clickable { load(true) }.padding(16.dp))
        }
    }
    // The sheet is composed outside the main Column so it overlays the page; dismissing it sets
    // detail back to null, which removes it.
    detail.value?.let { t ->
        BottomSheet(onDismiss = { detail.value = null }) {
            SheetHandle()
            Text(signed(t.changeAmount), color = textPrimary, fontSize = 26.sp, fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp))
            // Each pair is a label and its value. The label takes the spare width, which pushes
            // the value to the right edge.
            listOf("类型" to t.title, "变动前" to "${t.beforeBalance}", "变动后" to "${t.afterBalance}",
                "备注" to t.remark, "时间" to t.createdAt, "流水号" to t.txnNo).forEach { (k, v) ->
                Row(Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 7.dp)) {
                    Text(k, color = textHint, fontSize = 14.sp, modifier = Modifier.weight(1f))
                    Text(v, color = textPrimary, fontSize = 14.sp)
                }
            }
            Spacer(Modifier.height(16.dp))
        }
    }
}

/** 收入带「+」，支出本身带「-」 */
private fun signed(n: Int) = if (n > 0) "+$n" else "$n"
