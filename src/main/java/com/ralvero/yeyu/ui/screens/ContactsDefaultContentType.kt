package com.ralvero.yeyu.ui.screens

/**
 * Gives every item the same null content type, whatever its value.
 */
private object ContactsDefaultContentType : (Any?) -> Any? {
    override fun invoke(contentType: Any?): Any? = null
}
