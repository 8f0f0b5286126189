/*
 * Maps a list index to its item's content type, so the index must be within items.
 */
package com.ralvero.yeyu.ui.screens

private class PlanetItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    override fun invoke(
        index: Int,
    ): Any? = contentType(items[index])
}
