/*
 * Renders one feed row as a MomentCard followed by a divider. Opening the card and liking act on
 * the moment's id through onOpenMoment and MomentStore. A comment stores the moment and target ids
 * in PendingComment before opening the moment. User taps are dropped when the id is null or equals
 * the current account's id.
 */
package com.ralvero.yeyu.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.ralvero.yeyu.data.Account
import com.ralvero.yeyu.data.Moment
import com.ralvero.yeyu.data.MomentStore
import com.ralvero.yeyu.ui.components.DividerLine

class MomentItemContent(
    private val items: List<Any?>,
    private val onOpenMoment: (Long) -> Unit,
    private val me: Account,
    private val onOpenUser: (Long) -> Unit
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        // The cast throws if the item at this index is not a Moment.
        val m = items[index] as Moment
        MomentCard(
            moment = m,
            onOpen = { onOpenMoment(m.id) },
            onLike = { MomentStore.toggleLike(m.id) },
            onComment = { targetId: Long? ->
                PendingComment.momentId = m.id; PendingComment.target = targetId
                onOpenMoment(m.id)
            },
            onOpenUser = { uid: Long? -> if (uid != null && uid != me.id) onOpenUser(uid) }
        )
        DividerLine()
    }
}
