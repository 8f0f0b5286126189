package com.ralvero.yeyu.ui.screens

private class PlanetItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * The key comes from the item at index, so index must be within items.
     */
    override fun invoke(
        index: Int,
    ): Any = key(items[index])
}
