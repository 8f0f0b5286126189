package com.ralvero.yeyu.ui.screens

internal class ProfileSetupItemContentType(
    private val contentType: (String) -> Any?,
    private val items: List<String>,
) : (Int) -> Any? {
    /** Returns the content type of the item at [index]. */
    override fun invoke(index: Int): Any? {
        // An index outside items throws; equal item values get the same content type.
        return contentType(items[index])
    }
}
