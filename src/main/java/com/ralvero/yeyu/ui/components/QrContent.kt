/*
 * Builds and classifies QR payloads: user and group payloads are the talktool prefixes plus an id,
 * and parse sorts any scanned string into a kind and value pair.
 */
package com.ralvero.yeyu.ui.components

import kotlin.text.Regex

/** 二维码内容编解码（自定义 talktool:// scheme）。 */
object QrContent {
    const val USER_PREFIX = "talktool://user/"
    const val GROUP_PREFIX = "talktool://group/"

    fun user(starNo: String): String = "$USER_PREFIX$starNo"
    fun group(groupNo: String): String = "$GROUP_PREFIX$groupNo"

    /** 解析二维码内容 → (类型, 值)。 */
    fun parse(raw: String): Pair<String, String> {
        val v = raw.trim()
        return when {
            v.startsWith(USER_PREFIX, ignoreCase = true) -> "user" to v.substring(USER_PREFIX.length).trim()
            v.startsWith(GROUP_PREFIX, ignoreCase = true) -> "group" to v.substring(GROUP_PREFIX.length).trim()
            v.startsWith("http://", true) || v.startsWith("https://", true) -> "url" to v
            // Only 6 to 12 digits match, so "12345" becomes "text".
            v.matches(Regex("^\\d{6,12}$")) -> "maybenumber" to v
            else -> "text" to v
        }
    }
}
