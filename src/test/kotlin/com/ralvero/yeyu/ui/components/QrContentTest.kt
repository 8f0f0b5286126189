/*
 * Checks QrContent.parse, which turns scanned text into a (kind, value) pair, on round-trips of
 * QrContent.user and QrContent.group and on raw strings. Surrounding spaces, the case of the
 * scheme and a space after the slash are all ignored. Only the 12-digit number is taken as a
 * possible number; 5 or 13 digits stay plain text.
 */
package com.ralvero.yeyu.ui.components

import org.junit.Assert.assertEquals
import org.junit.Test

class QrContentTest {
    @Test
    fun parseTellsEachKindOfLinkApart() {
        assertEquals("user" to "123456", QrContent.parse(QrContent.user("123456")))
        // Trimmed, with the scheme in upper case and a space inside the path, this still gives
        // user 88.
        assertEquals("user" to "88", QrContent.parse("  TALKTOOL://USER/ 88 "))
        assertEquals("group" to "700001", QrContent.parse(QrContent.group("700001")))
        assertEquals("url" to "https://a.example/x", QrContent.parse("https://a.example/x"))
        assertEquals("url" to "HTTP://b.example", QrContent.parse("HTTP://b.example"))
        assertEquals("maybenumber" to "123456789012", QrContent.parse("123456789012"))
        assertEquals("text" to "12345", QrContent.parse("12345"))
        assertEquals("text" to "1234567890123", QrContent.parse("1234567890123"))
        assertEquals("text" to "hello", QrContent.parse("hello"))
    }
}
