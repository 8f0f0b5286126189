/*
 * Gives every item the same null content type.
 */
package com.ralvero.yeyu.ui.screens

private object PlanetNoContentType : (Any?) -> Any? {
    override fun invoke(
        item: Any?,
    ): Any? = null
}
