/*
 * Shows items[i] as a NewsCard, passing its id to onOpenPost on tap.
 */
package com.ralvero.yeyu.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.ralvero.yeyu.data.Post

@Composable
fun LazyItemScope.NewsItem(items: List<Post>, i: Int, onOpenPost: (Long) -> Unit, query: MutableState<String>, cat: MutableState<String>) {
    val post = items[i]
    // The flag is true only for index 0 of the unfiltered list, meaning a blank query and the
    // category "全部".
    NewsCard(post, i == 0 && query.value.isBlank() && cat.value == "全部") { onOpenPost(post.id) }
}
