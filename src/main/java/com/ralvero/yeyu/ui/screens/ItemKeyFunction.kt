/*
 * Adapts a per-item key function to take list indexes instead.
 */
package com.ralvero.yeyu.ui.screens

internal class ItemKeyFunction<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any = key(items[index])
}
