package com.ralvero.yeyu.ui.screens

/** 待处理评论的动态 id 与目标 */
object PendingComment {
    /**
     * One shared instance per process; values stay until reassigned.
     */
    var momentId: Long? = null
    var target: Long? = null
}
