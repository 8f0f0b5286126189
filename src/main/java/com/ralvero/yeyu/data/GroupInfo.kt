package com.ralvero.yeyu.data

/** 群聊详情 */
data class GroupInfo(
    val id: Long,
    val groupNo: String,
    val name: String,
    val imgUrl: String = "",
    val ownerId: Long,
    val notice: String,
    val memberCount: Int,
    val joinType: Int = 1,
    val muted: Boolean = false,
    /** 当前用户在群里的角色（0=普通 1=管理员 2=群主） */
    val myRole: Int = 0,
    /** 群聊会话 ID（用于跳转聊天） */
    val conversationId: Long = 0,
    /** 是否允许二维码（扫码）入群，默认开放 */
    val qrJoin: Boolean = true,
    /** 平台官方群 */
    val official: Boolean = false,
    val members: List<GroupMember> = emptyList()
) {
    /** 我是不是群主 */
    val iAmOwner: Boolean get() = myRole == 2
    /** 我是不是群管理（群主或管理员） */
    val iAmAdmin: Boolean get() = myRole >= 1
}
