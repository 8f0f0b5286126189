package com.ralvero.yeyu.ui.screens

/** 用 key 函数计算列表项的 key。 */
private class FriendItemKey(private val key: (Any?) -> Any, private val items: List<Any?>) :
    (Int) -> Any {
    /**
     * The index must lie within items, or List.get throws IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key.invoke(items[index])
}
