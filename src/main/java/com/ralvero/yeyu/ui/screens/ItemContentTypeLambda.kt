/*
 * Maps an index to contentType of its item; invalid indexes throw.
 */
package com.ralvero.yeyu.ui.screens

class ItemContentTypeLambda(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
