/*
 * Shows a placeholder screen for a module that is not built yet, looked up by key in PlanetStore.
 * The module's name feeds both the top bar title and the message text. The top bar and the bottom
 * button both call the same onBack.
 */
package com.ralvero.yeyu.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvero.yeyu.data.PlanetStore
import com.ralvero.yeyu.ui.components.PrimaryButton
import com.ralvero.yeyu.ui.components.ScreenTopBar
import com.ralvero.yeyu.ui.theme.bgLight
import com.ralvero.yeyu.ui.theme.cardGray
import com.ralvero.yeyu.ui.theme.textPrimary
import com.ralvero.yeyu.ui.theme.textSecondary

@Composable
fun ComingSoonScreen(key: String, onBack: () -> Unit) {
    // firstOrNull gives null when no module matches the key, and the first match when several
    // share it.
    val module = PlanetStore.modules.firstOrNull { it.key == key }
    // Unknown keys fall back to a generic label, so the title and the message still read sensibly.
    val name = module?.name ?: "功能"
    // The emoji comes from the key alone, so it appears even when no module matched.
    val emoji = moduleEmojiFor(key)
    Column(Modifier.fillMaxSize().background(bgLight), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start,) {
        ScreenTopBar(name, onBack)
        Spacer(Modifier.height(80.dp))
        // Aligning this child to CenterHorizontally overrides the Column's Start alignment for the
        // icon tile only.
        Box(Modifier.align(Alignment.CenterHorizontally).size(110.dp).clip(RoundedCornerShape(34.dp)).background(cardGray), contentAlignment = Alignment.Center) { Text(emoji, fontSize = 52.sp) }
        Spacer(Modifier.height(28.dp))
        Text("功能开发中，敬请期待", Modifier.fillMaxWidth(), color = textPrimary, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, textAlign = TextAlign.Center)
        Spacer(Modifier.height(10.dp))
        Text("我们正在全力打磨「${name}」，\n上线后会第一时间通知你。", Modifier.fillMaxWidth(), color = textSecondary, fontSize = 13.sp, textAlign = TextAlign.Center, lineHeight = 21.sp)
        // The weighted spacer takes all leftover height, pushing the button to the bottom on any
        // screen size.
        Spacer(Modifier.weight(1f))
        Box(Modifier.fillMaxWidth().padding(horizontal = 40.dp, vertical = 60.dp), Alignment.TopStart) {
            // Wrapping onBack in a lambda keeps this button's behaviour the same as the top bar's
            // back action.
            PrimaryButton("返回椰屿", onClick = { onBack() })
        }
    }
}
