package com.ralvero.yeyu.ui.screens

/**
 * Every item gets the same null content type, whatever its value.
 */
internal object ProfileSetupNullContentType : (Any?) -> Nothing? {

    /** Accepts a single [item] and ignores it. */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
