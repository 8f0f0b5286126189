/*
 * Renders the quick phrase manager on top of QuickPhraseStore. On entering composition it asks the
 * store to load, then reads the store's list of pairs and splits it by whether the first element,
 * the id, is null. Entries with an id are the user's own and can be deleted; entries without one
 * are shown read-only. Add and remove go through store calls whose callback gets an error string
 * or null, and errors are shown as toasts. Local state holds only the draft text and an in-flight
 * flag for adding.
 */
package com.ralvero.yeyu.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvero.yeyu.data.QuickPhraseStore
import com.ralvero.yeyu.ui.components.DividerLine
import com.ralvero.yeyu.ui.components.PrimaryButton
import com.ralvero.yeyu.ui.components.SectionCard
import com.ralvero.yeyu.ui.components.ScreenTopBar
import com.ralvero.yeyu.ui.components.showToast
import com.ralvero.yeyu.ui.theme.bgLight
import com.ralvero.yeyu.ui.theme.cardGray
import com.ralvero.yeyu.ui.theme.dangerRed
import com.ralvero.yeyu.ui.theme.textHint
import com.ralvero.yeyu.ui.theme.textPrimary
import com.ralvero.yeyu.ui.theme.textSecondary

// Quick phrase screen: the input row for adding phrases, the user's own phrases with delete
// actions, and the read-only platform phrases.
@Composable
fun QuickPhraseScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val input = remember { mutableStateOf("") }
    // Set while an add call is pending; it disables the button and changes its label so the same
    // text cannot be submitted twice.
    val adding = remember { mutableStateOf(false) }
    // Keyed on Unit, so the load runs once when the screen enters composition and not on each
    // recomposition.
    LaunchedEffect(Unit) { QuickPhraseStore.load() }
    // imePadding shrinks the column when the keyboard opens, so the input row and the list stay
    // above it.
    Column(modifier = Modifier.fillMaxSize().background(bgLight)
        .windowInsetsPadding(WindowInsets.statusBars).imePadding()) {
        ScreenTopBar("快捷短语", onBack)
        SectionCard {
            Row(modifier = Modifier.fillMaxWidth().padding(12.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Box(modifier = Modifier.weight(1f).clip(RoundedCornerShape(10.dp))
                    .background(cardGray).padding(horizontal = 12.dp)) {
                    // The hint sits in the same Box as the field and is drawn only while the draft
                    // is blank, so typing anything non-blank hides it.
                    if (input.value.isBlank()) Text("添加一条快捷短语（最多 50 字，最多 20 条）",
                        color = textHint, fontSize = 13.sp, modifier = Modifier.padding(vertical = 10.dp))
                    // Edits that would exceed 50 characters are dropped whole rather than cut.
                    // Pasting 60 characters into an empty field leaves it empty.
                    BasicTextField(value = input.value,
                        onValueChange = { if (it.length <= 50) input.value = it },
                        textStyle = TextStyle(color = textPrimary, fontSize = 14.sp),
                        modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp))
                }
                Spacer(Modifier.width(8.dp))
                // The button is disabled for blank or whitespace-only drafts, and the text is
                // trimmed before it is sent to the store.
                PrimaryButton(text = if (adding.value) "保存中" else "添加",
                    enabled = input.value.isNotBlank() && !adding.value,
                    modifier = Modifier.width(76.dp),
                    onClick = {
                        adding.value = true
                        QuickPhraseStore.add(input.value.trim()) { err ->
                            adding.value = false
                            // The flag is cleared before the error check, so the button comes back
                            // either way. The draft is cleared only on success, so failed text
                            // stays in the field for a retry.
                            if (err != null) showToast(ctx, err) else input.value = ""
                        }
                    })
            }
        }
        Spacer(Modifier.height(6.dp))
        // weight(1f) gives the scrolling list the height left below the input card.
        Column(modifier = Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            // A non-null first element marks a phrase the user added.
            val mine = QuickPhraseStore.all().filter { it.first != null }
            SectionCard {
                Text("我的短语（${mine.size}）", color = textHint, fontSize = 13.sp,
                    modifier = Modifier.padding(start = 16.dp, top = 12.dp))
                if (mine.isEmpty()) Text("还没有添加，聊天页底部会展示前 3 条", color = textHint, fontSize = 13.sp,
                    modifier = Modifier.padding(16.dp))
                mine.forEachIndexed { i, (id, text) ->
                    Row(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 13.dp),
                        verticalAlignment = Alignment.CenterVertically) {
                        Text(text, color = textPrimary, fontSize = 15.sp, modifier = Modifier.weight(1f))
                        Text("删除", color = dangerRed, fontSize = 13.sp,
                            modifier = Modifier.clickable { QuickPhraseStore.remove(id!!) { err ->
                                if (err != null) showToast(ctx, err) } })
                    }
                    // Dividers go between rows only. With 3 phrases, indices 0 and 1 get one and
                    // index 2 does not.
                    if (i != mine.lastIndex) DividerLine(modifier = Modifier.padding(start = 16.dp))
                }
            }
            // Entries with a null id are platform phrases; their whole card is skipped when there
            // are none.
            val sys = QuickPhraseStore.all().filter { it.first == null }
            if (sys.isNotEmpty()) {
                Spacer(Modifier.height(10.dp))
                SectionCard {
                    Text("平台短语（只读）", color = textHint, fontSize = 13.sp,
                        modifier = Modifier.padding(start = 16.dp, top = 12.dp))
                    sys.forEachIndexed { i, (_, text) ->
                        Text(text, color = textSecondary, fontSize = 15.sp,
                            modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 13.dp))
                        if (i != sys.lastIndex) DividerLine(modifier = Modifier.padding(start = 16.dp))
                    }
                }
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}
