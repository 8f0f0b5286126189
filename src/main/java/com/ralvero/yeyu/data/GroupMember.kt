/*
 * Holds one group member's user, role code and group nickname, and derives the shown name and
 * owner or admin flags from them.
 */
package com.ralvero.yeyu.data

/** 群成员 */
data class GroupMember(
    val user: UserBrief,
    /** 0=普通 1=管理员 2=群主 */
    val role: Int,
    val isMe: Boolean,
    /** 群昵称（空白=未设，展示用 [displayName]） */
    val groupNickname: String = ""
) {
    /** 群名片：设了群昵称用它，否则退回用户昵称 */
    val displayName: String get() = groupNickname.ifBlank { user.nickname }

    val isOwner: Boolean get() = role == 2
    /**
     * True for both admin (1) and owner (2), since it tests role >= 1.
     */
    val isAdmin: Boolean get() = role >= 1
}
