/*
 * Shows the no-match block for a contact search: an icon, a message quoting the query, and a
 * button that passes the query to the caller. The caller decides what searching for someone
 * outside the list means; this item only reports the trimmed text.
 */
package com.ralvero.yeyu.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralvero.yeyu.ui.components.SecondaryButton
import com.ralvero.yeyu.ui.theme.TextSecondary

@Composable
internal fun LazyItemScope.ContactsSearchStrangerItem(
    query: String,
    onSearchStranger: (String) -> Unit,
) {
    Column(
        modifier =
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 24.dp, vertical = 16.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top,
    ) {
        Text("🔍", fontSize = 44.sp)
        Spacer(Modifier.height(10.dp))
        // Both texts show the query untrimmed, but the callback gets it trimmed: for " abc " the
        // spaces appear on screen, yet "abc" is passed.
        Text("没有找到「$query」", color = TextSecondary, fontSize = 14.sp)
        Spacer(Modifier.height(14.dp))
        // A fixed 240 dp width keeps the button from stretching across the full-width column.
        SecondaryButton(
            text = "按「$query」添加朋友",
            onClick = { onSearchStranger(query.trim()) },
            modifier = Modifier.width(240.dp),
        )
    }
}
