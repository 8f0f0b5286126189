package com.ralvero.yeyu.ui.screens

private class ProfileSetupItemKey(
    private val key: (String) -> Any,
    private val items: List<String>,
) : (Int) -> Any {
    /** Returns the key of the item at [index]. */
    override fun invoke(index: Int): Any {
        // An index outside items throws; the key depends only on the item value.
        return key(items[index])
    }
}
