/*
 * Keeps one shared, Compose-observable cache of a moments list for a single owner, paged by a
 * cursor. Each network call goes through Api.run: the first lambda calls ApiService and passes its
 * list changes to `back`, and the second lambda gets the error text. open replaces owner, list,
 * cursor and myCount together. loadMore appends only while the owner and cursor still match what
 * it read, and the other methods rewrite or remove single entries by id. Every change assigns a
 * new list rather than mutating the old one, so readers of moments see each update.
 */
package com.ralvero.yeyu.data

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf

/**
 * 友圈缓存。myCount 是当前这一页里自己发的条数。
 */
object MomentStore {
    /**
     * Each field is a MutableState so composables reading the getters below recompose on change;
     * only loading can be set from outside.
     */
    private val _owner = mutableStateOf<Long?>(null)
    private val _moments = mutableStateOf<List<Moment>>(emptyList())
    private val _cursor = mutableStateOf<Long?>(null)
    private val _loading = mutableStateOf(false)
    private val _lastError = mutableStateOf<String?>(null)
    private val _myCount = mutableStateOf(0)

    val owner: Long? get() = _owner.value
    val moments: List<Moment> get() = _moments.value
    val cursor: Long? get() = _cursor.value
    var loading: Boolean
        get() = _loading.value
        set(v) { _loading.value = v }
    val lastError: String? get() = _lastError.value
    val myCount: Int get() = _myCount.value

    /** 换个 owner 重开。 */
    fun open(userId: Long? = null, done: (String?) -> Unit = {}) {
        Api.run({ back ->
            val page = ApiService.moments(userId)
            back {
                _owner.value = userId
                _moments.value = page.list
                _cursor.value = page.nextCursor
                // Counts only this first page, since loadMore never updates it; a page of 10 with
                // 3 entries marked mine gives 3.
                _myCount.value = page.list.count { it.mine }
                // open only clears loading; nothing in this object sets it to true, so that
                // happens through the public setter.
                _loading.value = false
                done(null)
            }
        }, {
            _lastError.value = it
            _loading.value = false
            done(it)
        })
    }

    fun loadMore() {
        Api.run({ back ->
            val c = _cursor.value ?: return@run
            val owner = _owner.value
            val page = ApiService.moments(owner, c)
            back {
                // A page asked before open/refresh replaced the owner or the cursor belongs to the old list.
                if (_owner.value != owner || _cursor.value != c) return@back
                // 跳过已在列表里的条目
                val seen = _moments.value.mapTo(HashSet()) { it.id }
                // Appends only unseen ids: with ids 1..5 loaded and a page of 5 and 6, only 6 is
                // added.
                _moments.value = _moments.value + page.list.filter { it.id !in seen }
                _cursor.value = page.nextCursor
            }
        }, { })
    }

    /**
     * Reopens with the current owner, which replaces the list and cursor and recounts myCount from
     * the first page.
     */
    fun refresh() = open(_owner.value)

    fun publish(
        content: String,
        location: String?,
        visibility: Int,
        media: List<String>,
        done: (Moment?, String?) -> Unit,
    ) {
        Api.run({ back ->
            val m = ApiService.publishMoment(content, location, visibility, media)
            back {
                // 只在 owner 为 null 或 0 时把新条目插到最前面
                if (m != null && (_owner.value == null || _owner.value == 0L)) {
                    _moments.value = listOf(m) + _moments.value
                }
                // done gets m even when it is null or was not inserted; on error it gets a null
                // moment and the message.
                done(m, null)
            }
        }, { done(null, it) })
    }

    fun delete(id: Long, done: (String?) -> Unit) {
        Api.run({ back ->
            ApiService.deleteMoment(id)
            back {
                // The entry is removed only after the server call succeeds; myCount is left as it
                // was.
                _moments.value = _moments.value.filterNot { it.id == id }
                done(null)
            }
        }, { done(it) })
    }

    fun setVisibility(id: Long, visibility: Int, done: (String?) -> Unit) {
        Api.run({ back ->
            ApiService.setMomentVisibility(id, visibility)
            back {
                // visibility 为 1 且 owner 不是 0 时就地改，否则从列表里移除
                if (visibility == 1 && (_owner.value == null || _owner.value != 0L)) {
                    _moments.value = _moments.value.map {
                        if (it.id == id) it.copy(visibility = 1) else it
                    }
                } else {
                    _moments.value = _moments.value.filterNot { it.id == id }
                }
                done(null)
            }
        }, { done(it) })
    }

    fun toggleLike(id: Long) {
        val i = _moments.value.indexOfFirst { it.id == id }
        if (i < 0) return
        val old = _moments.value[i]

        // 先在本地改，再请求
        val current = AccountStore.current
        // The current account is reduced to a UserBrief so it can be added to or removed from the
        // likes list before the server answers.
        val me = UserBrief(
            current.id, current.starNo,
            current.nickname, current.avatar,
            current.emoji,
        )
        val optLikes = if (old.liked) {
            old.likes.filterNot { it.id == me.id }
        } else {
            old.likes + me
        }
        _moments.value = _moments.value.toMutableList().also {
            it[i] = old.copy(
                liked = !old.liked,
                likeCount = (old.likeCount + if (old.liked) -1 else 1).coerceAtLeast(0),
                likes = optLikes,
            )
        }
        Api.run({ back ->
            val (liked, count) = ApiService.toggleMomentLike(id)
            back {
                // 用服务端返回的结果覆盖本地值
                val j = _moments.value.indexOfFirst { it.id == id }
                if (j >= 0) {
                    _moments.value = _moments.value.toMutableList().also {
                        it[j] = it[j].copy(liked = liked, likeCount = count)
                    }
                }
            }
        }, {
            // 失败时恢复原条目
            val j = _moments.value.indexOfFirst { it.id == id }
            if (j >= 0) {
                _moments.value = _moments.value.toMutableList().also { it[j] = old }
            }
            _lastError.value = it
        })
    }

    /** 发表评论（详情页用）：只回传错误。 */
    fun addComment(id: Long, content: String, replyToUserId: Long?, done: (String?) -> Unit) =
        comment(id, content, replyToUserId) { _, e -> done(e) }

    fun comment(id: Long, content: String, replyToUserId: Long? = null,
                done: (MomentComment?, String?) -> Unit) {
        Api.run({ back ->
            val c = ApiService.commentMoment(id, content, replyToUserId)
            back {
                val j = _moments.value.indexOfFirst { it.id == id }
                // The count and comments change only when the moment is still listed and the
                // server returned a comment; done still receives c in either case.
                if (j >= 0 && c != null) {
                    _moments.value = _moments.value.toMutableList().also {
                        val cur = it[j]
                        it[j] = cur.copy(
                            commentCount = cur.commentCount + 1,
                            comments = cur.comments + c,
                        )
                    }
                }
                done(c, null)
            }
        }, { done(null, it) })
    }

    fun deleteComment(momentId: Long, commentId: Long, done: (String?) -> Unit) {
        Api.run({ back ->
            ApiService.deleteMomentComment(commentId)
            back {
                val j = _moments.value.indexOfFirst { it.id == momentId }
                if (j >= 0) {
                    _moments.value = _moments.value.toMutableList().also {
                        val cur = it[j]
                        it[j] = cur.copy(
                            commentCount = (cur.commentCount - 1).coerceAtLeast(0),
                            comments = cur.comments.filterNot { c -> c.id == commentId },
                        )
                    }
                }
                done(null)
            }
        }, { done(it) })
    }

    fun clear() {
        // Resets every field except loading, which keeps its current value.
        _moments.value = emptyList()
        _cursor.value = null
        _owner.value = null
        _myCount.value = 0
        _lastError.value = null
    }
}
