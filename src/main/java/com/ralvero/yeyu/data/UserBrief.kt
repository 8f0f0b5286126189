/*
 * Holds a user's profile fields, with two computed values for display.
 */
package com.ralvero.yeyu.data

data class UserBrief(
    val id: Long,
    val starNo: String,
    val nickname: String,
    val avatar: String = "",
    val emoji: String = "",
    val gender: Int = 0,
    val signature: String = "",
    val patText: String = "",
    val online: Boolean = false,
    val remark: String = "",
    val registerTime: String = "",
) {
    /**
     * A blank remark, including one of only spaces, falls back to the nickname.
     */
    val displayName: String get() = remark.ifBlank { nickname }
    val face: String get() = emoji.ifBlank { "🙂" }
}
