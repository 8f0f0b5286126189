package com.ralvero.yeyu.ui.screens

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
