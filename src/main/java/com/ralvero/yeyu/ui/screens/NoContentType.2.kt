package com.ralvero.yeyu.ui.screens

// items 的默认 contentType：始终返回 null。
object NoContentType : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
