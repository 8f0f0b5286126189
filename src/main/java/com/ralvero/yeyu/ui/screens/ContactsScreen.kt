/*
 * Builds the contacts tab from FriendStore: a header with scan and add actions, a search box, and
 * below it either a browse view or search results depending on the trimmed query. The browse view
 * shows the entry rows, then each letter group from FriendStore.grouped with a header and its
 * friends, plus a letter index on the right that scrolls the list. The search view matches local
 * friends and, with no hit, offers a stranger search. friendItems feeds rows to the LazyColumn
 * with keys and content types computed per index by FriendItemKey and FriendContentType.
 */
package com.ralvero.yeyu.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvero.yeyu.data.Api
import com.ralvero.yeyu.data.ConversationStore
import com.ralvero.yeyu.data.Friend
import com.ralvero.yeyu.data.FriendStore
import com.ralvero.yeyu.ui.components.AccountAvatar
import com.ralvero.yeyu.ui.components.AppIcons
import com.ralvero.yeyu.ui.components.DividerLine
import com.ralvero.yeyu.ui.theme.OnlineGreen
import com.ralvero.yeyu.ui.theme.brandBlue
import com.ralvero.yeyu.ui.theme.textHint
import com.ralvero.yeyu.ui.theme.textPrimary
import com.ralvero.yeyu.ui.theme.textSecondary
import kotlinx.coroutines.launch

/** 联系人 Tab：搜索、入口（新的朋友/群聊/黑名单）、按首字母分组的好友列表和右侧字母索引。 */
@Composable
fun ContactsScreen(
    onFriendClick: (Long) -> Unit,
    onRequestsClick: () -> Unit,
    onGroupsClick: () -> Unit,
    onAddFriendClick: () -> Unit,
    onBlacklistClick: () -> Unit,
    onSearch: (String) -> Unit,
    onScanClick: () -> Unit,
    onUserClick: (Long) -> Unit,
) {
    // Holds the raw text; only its trimmed form q decides between browsing and searching.
    var query by remember { mutableStateOf("") }
    val listState = rememberLazyListState()
    val scope = rememberCoroutineScope()
    // 进入联系人页刷新好友、申请和黑名单（入口行的计数来自这里）
    LaunchedEffect(Unit) { Api.run({ FriendStore.sync(); FriendStore.syncBlacklist() }) {} }
    // A query of only spaces trims to empty and so shows the browse view.
    val q = query.trim()
    // The order of grouped's keys sets both the order of the sections and the positions used by
    // the letter index.
    val grouped = FriendStore.grouped()
    Column(Modifier.fillMaxSize().background(Color.White).windowInsetsPadding(WindowInsets.statusBars)) {
        Row(Modifier.fillMaxWidth().padding(start = 20.dp, end = 12.dp, top = 10.dp, bottom = 6.dp), verticalAlignment = Alignment.CenterVertically) {
            Text("联系人", fontSize = 22.sp, fontWeight = FontWeight.Bold, color = textPrimary, modifier = Modifier.weight(1f))
            TopAction("扫一扫", onScanClick)
            TopAction("添加朋友", onAddFriendClick)
        }
        // An edit that would exceed 30 characters is dropped whole.
        InputBox(query, { if (it.length <= 30) query = it }, "搜索好友 / 椰屿号", FormPadding)
        Box(Modifier.weight(1f)) {
            LazyColumn(Modifier.fillMaxSize(), state = listState) {
                if (q.isEmpty()) {
                    // The entry rows are the first item, ahead of every letter section.
                    item { ContactsEntries(onRequestsClick, onGroupsClick, onBlacklistClick) }
                    // Each letter adds one header item keyed letter-<letter> followed by one item
                    // per friend.
                    grouped.forEach { (letter, friends) ->
                        item(key = "letter-$letter") { ContactsLetterHeader(letter) }
                        friendItems(friends, onFriendClick)
                    }
                    // The empty hint is added after the entry rows, which stay visible.
                    if (grouped.isEmpty()) item {
                        Text("还没有好友，点右上角「添加朋友」", color = textHint, fontSize = 13.sp, modifier = Modifier.padding(24.dp))
                    }
                } else {
                    // 按备注、昵称或椰屿号匹配本地好友；椰屿号完全相同的排在最前
                    val exact = FriendStore.findStar(q)
                    // The exact match is left out of the filter so it is not listed twice. Names
                    // match case-insensitively, starNo only as a plain substring, so q 12 matches
                    // starNo 31245.
                    val hits = listOfNotNull(exact) + FriendStore.friends.filter {
                        it != exact && (it.displayName.contains(q, true) || it.name.contains(q, true) || it.starNo.contains(q))
                    }
                    // With no local hit a single item passes q and onSearch to
                    // ContactsSearchStrangerItem.
                    if (hits.isEmpty()) item { ContactsSearchStrangerItem(q, onSearch) }
                    else friendItems(hits, onFriendClick)
                }
            }
            // The index is drawn only when browsing and there is at least one letter group.
            if (q.isEmpty() && grouped.isNotEmpty()) {
                Column(Modifier.align(Alignment.CenterEnd).padding(end = 4.dp)) {
                    // Scrolling is a suspend call, so each tap launches it in the remembered scope
                    // with the letter's position i.
                    grouped.keys.forEachIndexed { i, letter ->
                        Text(letter, color = textSecondary, fontSize = 11.sp,
                            modifier = Modifier.clickable { scope.launch { scrollToContactIndex(listState, i) } }.padding(horizontal = 4.dp, vertical = 1.dp))
                    }
                }
            }
        }
    }
}

/**
 * Adds one item per friend, keyed friend-<id>, with every item sharing the null content type and
 * drawn by FriendListItem.
 */
private fun androidx.compose.foundation.lazy.LazyListScope.friendItems(friends: List<Friend>, onFriendClick: (Long) -> Unit) {
    items(
        friends.size,
        key = FriendItemKey({ "friend-" + (it as Friend).id }, friends),
        contentType = FriendContentType(ContactsDefaultContentType, friends),
    ) { i -> FriendListItem(friends[i], onFriendClick) }
}

/**
 * Clipping before clickable keeps the press ripple inside the 14dp rounded shape.
 */
@Composable
private fun TopAction(text: String, onClick: () -> Unit) {
    Text(text, color = brandBlue, fontSize = 14.sp, modifier = Modifier.clip(RoundedCornerShape(14.dp)).clickable { onClick() }.padding(horizontal = 8.dp, vertical = 6.dp))
}

/** 一行好友：头像（在线绿点）、显示名和签名。 */
@Composable
internal fun ContactRow(friend: Friend, onClick: () -> Unit) {
    // The whole padded row is the tap target.
    Row(Modifier.fillMaxWidth().clickable { onClick() }.padding(horizontal = 20.dp, vertical = 10.dp), verticalAlignment = Alignment.CenterVertically) {
        Box {
            AccountAvatar(friend.emoji, friend.avatar, 42.dp)
            // The green dot is drawn only for online friends, at the avatar's bottom-end corner.
            if (friend.online) Box(Modifier.align(Alignment.BottomEnd).size(10.dp).clip(CircleShape).background(OnlineGreen))
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(friend.displayName, color = textPrimary, fontSize = 16.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // The second line is left out for a blank signature, so the name stands alone.
            if (friend.signature.isNotBlank()) {
                Text(friend.signature, color = textHint, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
    }
}

/**
 * Draws the three entry rows with their counts, each read from the stores on every composition.
 */
@Composable
private fun ContactsEntries(
    onOpenRequests: () -> Unit,
    onOpenGroups: () -> Unit,
    onOpenBlacklist: () -> Unit
) {
    // The subtitle is dropped entirely when there are no requests, instead of showing "0 条记录".
    val requestCount = FriendStore.requests.size
    EntryRow(
        AppIcons.personAdd,
        "新的朋友",
        if (requestCount > 0) "$requestCount 条记录" else null,
        { onOpenRequests() }
    )
    DividerLine(Modifier.padding(start = 62.dp))
    // Number of conversations that are group chats
    val groupCount = ConversationStore.conversations().count { it.group }
    // Unlike requests, the group count is always shown, including "0 个".
    EntryRow(AppIcons.group, "群聊", "$groupCount 个", { onOpenGroups() })
    DividerLine(Modifier.padding(start = 62.dp))
    // The blocked count is likewise shown even when zero.
    EntryRow(AppIcons.delete, "黑名单", "${FriendStore.blocked.size} 人", { onOpenBlacklist() })
    // Leaves a gap between the entries and the first letter header.
    Spacer(Modifier.height(10.dp))
}

/** 用 key 函数计算列表项的 key。 */
private class FriendItemKey(private val key: (Any?) -> Any, private val items: List<Any?>) :
    (Int) -> Any {
    /**
     * The index must lie within items, or List.get throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key.invoke(items[index])
}

/** 用 contentType 函数计算列表项的 contentType。 */
private class FriendContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * Maps an index to its item's content type; the index must lie within items.
     */
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}

/**
 * Gives every item the same null content type, whatever its value.
 */
private object ContactsDefaultContentType : (Any?) -> Any? {
    /**
     * A null content type for every item means all friend rows count as the same type for
     * composition reuse.
     */
    override fun invoke(item: Any?): Any? = null
}
