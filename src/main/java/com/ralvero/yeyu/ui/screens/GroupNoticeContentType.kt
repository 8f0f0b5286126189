/*
 * Adapts a per-notice content-type function to the index-based lookup a lazy list expects,
 * resolving each index against items.
 */
package com.ralvero.yeyu.ui.screens

import com.ralvero.yeyu.data.GroupNotice

// 群公告列表项的内容类型：按下标取出公告后交给 contentType 计算
class GroupNoticeContentType(
    private val contentType: (GroupNotice) -> Any?,
    private val items: List<GroupNotice>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
