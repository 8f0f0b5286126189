/*
 * Immutable contact entry; displayName shows remark when it is non-empty, otherwise name, so an
 * empty remark means none.
 */
package com.ralvero.yeyu.data

data class Friend(
    val id: Long,
    val name: String,
    val starNo: String,
    val emoji: String,
    val avatar: String = "",   // 头像 URL
    val online: Boolean,
    val letter: String,
    val remark: String = "",   // 备注名（空则显示原昵称）
    val signature: String = "" // 个性签名
) {
    /** 列表/聊天展示用的名字：有备注用备注，没有用原昵称 */
    val displayName: String get() = if (remark.isNotEmpty()) remark else name
}
