package com.ralvero.yeyu.ui.screens

/**
 * Returns null for every item, so all items share one content type.
 */
internal object NoContentType : Function1<Any, Nothing?> {
    override fun invoke(item: Any): Nothing? = null
}
