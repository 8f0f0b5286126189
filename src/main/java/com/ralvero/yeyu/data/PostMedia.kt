package com.ralvero.yeyu.data

/** 帖子媒资条目。 */
data class PostMedia(val type: String, val url: String)
