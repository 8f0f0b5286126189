/*
 * Draws one tappable row of a friend list that toggles that friend's id in a selection set owned
 * by the caller. The row shows a round checkbox, the friend's avatar and their name.
 */
package com.ralvero.yeyu.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralvero.yeyu.data.Friend
import com.ralvero.yeyu.ui.components.Avatar
import com.ralvero.yeyu.ui.theme.brandBlue

@Composable
internal fun AddMembersItem(items: List<Friend>, picked: MutableState<Set<Long>>, i: Int) {
    // i must be a valid index into items, or items[i] throws.
    val c = items[i]
    // Read from picked.value during composition, so giving picked a new set recomposes this row
    // with the updated mark.
    val on = c.id in picked.value
    // The click assigns a new set instead of mutating the old one, so the state change is seen.
    // For example, tapping friend 7 turns {3, 7} into {3}.
    Row(
        Modifier.fillMaxWidth()
            .clickable { picked.value = if (on) picked.value - c.id else picked.value + c.id }
            .padding(horizontal = 20.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // An unpicked row shows a transparent circle with a grey border. A picked row fills the
        // circle and its border with brandBlue.
        Box(
            Modifier
                .size(20.dp)
                .clip(CircleShape)
                .background(if (on) brandBlue else Color.Transparent)
                .border(1.dp, if (on) brandBlue else Color(0xFFCCCCCC), CircleShape),
            contentAlignment = Alignment.Center
        ) {
            // The white check mark is drawn only for a picked friend.
            if (on) Text("✓", color = Color.White, fontSize = 11.sp)
        }
        Spacer(Modifier.width(10.dp))
        Avatar(c.emoji, 34.dp)
        Spacer(Modifier.width(10.dp))
        Text(c.displayName, fontSize = 15.sp)
    }
}
