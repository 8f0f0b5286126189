/*
 * Gives every lazy list index a null content type after reading items[i].
 */
package com.ralvero.yeyu.ui.screens

import com.ralvero.yeyu.data.Post

class NewsItemsContentType(private val items: List<Post>) : (Int) -> Any? {
    override fun invoke(i: Int): Any? {
        items[i]
        return null  // no content type
    }
}
