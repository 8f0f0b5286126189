/*
 * Maps an index to key of its item; invalid indexes throw.
 */
package com.ralvero.yeyu.ui.screens

class ItemKeyLambda(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
