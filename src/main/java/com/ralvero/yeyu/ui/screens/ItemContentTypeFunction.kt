/*
 * Turns a per-item contentType function into one that takes list indexes.
 */
package com.ralvero.yeyu.ui.screens

internal class ItemContentTypeFunction<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
