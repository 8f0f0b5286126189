/*
 * Holds the collection list in Compose state, settable only here, so readers recompose when init
 * empties it or load swaps in the fetched list.
 */
package com.ralvero.yeyu.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** 我的收藏：按账号隔离，换号清空；load 在调用线程同步拉取（出错抛给调用方）。 */
object CollectionStore {
    var items by mutableStateOf<List<CollectionItem>>(emptyList())
        private set

    /** 换号清空；已登录时拉取一次，出错忽略。 */
    fun init(accountId: Long) {
        items = emptyList()
        // An accountId of 0 or a logged-out Api skips the fetch, and the list stays empty.
        if (accountId != 0L && Api.loggedIn) Api.run({ load() }) {}
    }

    fun load() {
        items = ApiService.collections()
    }
}
