/*
 * Adapts key(index, post) into an index-only lazy list key by looking up items[i].
 */
package com.ralvero.yeyu.ui.screens

import com.ralvero.yeyu.data.Post

class NewsItemsKey(private val key: (Int, Post) -> Any, private val items: List<Post>) : (Int) -> Any {
    override fun invoke(i: Int): Any {
        val post = items[i]
        return key(i, post)
    }
}
