/*
 * Renders a single scrolling screen on a light background with a heading row at the top and empty
 * space at the bottom. The screen takes no parameters and holds no state, so it always shows the
 * same content. Its colours come from shared theme values.
 */
package com.ralvero.yeyu.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvero.yeyu.ui.theme.brandBlue
import com.ralvero.yeyu.ui.theme.textHint
import com.ralvero.yeyu.ui.theme.textPrimary

@Composable
fun PlanetScreen() {

    // Lazy list with fixed items only; the bottom content padding adds 8dp below the last item.
    LazyColumn(
        modifier = Modifier.fillMaxSize().background(Color(0xFFF0F4F8)),
        contentPadding = PaddingValues(bottom = 8.dp)
    ) {
        // ── 标题 ──
        item {
            Row(
                Modifier.fillMaxWidth().padding(start = 20.dp, top = 16.dp, end = 20.dp, bottom = 10.dp),
                verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                // Thin vertical accent bar, 3dp wide and 14dp tall, clipped to rounded ends and
                // filled with the brand colour.
                Box(Modifier.size(3.dp, 14.dp).clip(CircleShape).background(brandBlue))
                Spacer(Modifier.width(7.dp))
                Text("\u6930\u6570\u529f\u80fd", color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                // The weight takes up all leftover row width, which pushes the hint text to the
                // right edge.
                Spacer(Modifier.weight(1f))
                Text("更多功能陆续开放", color = textHint, fontSize = 11.sp)
            }
        }

        // ── 底部留白 ──
        item {
            // A Spacer has no size of its own, so its height comes only from the navigation bar
            // inset.
            Spacer(modifier = Modifier.windowInsetsPadding(WindowInsets.navigationBars))
            // Fixed 80dp of extra blank space at the end of the list.
            Spacer(modifier = Modifier.height(80.dp))
        }
    }
}
