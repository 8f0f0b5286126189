/*
 * Draws one friend row followed by an inset divider, and reports the friend's id when the row is
 * clicked.
 */
package com.ralvero.yeyu.ui.screens

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.ralvero.yeyu.data.Friend
import com.ralvero.yeyu.ui.components.DividerLine

@Composable
internal fun LazyItemScope.FriendListItem(
    item: Friend,
    onOpenFriend: (Long) -> Unit,
) {
    ContactRow(item, { onOpenFriend(item.id) })
    DividerLine(Modifier.padding(start = 74.dp))
}
