package com.ralvero.yeyu.ui.screens

// items 的默认 contentType：始终返回 null。
/**
 * Returns null for every item, so all items share one content type.
 */
object NoContentType : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
