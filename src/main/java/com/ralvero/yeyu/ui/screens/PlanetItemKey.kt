package com.ralvero.yeyu.ui.screens

private class PlanetItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * The key comes from the item at p1, so p1 must index into items.
     */
    override fun invoke(
        p1: Int,
    ): Any = key(items[p1])
}
