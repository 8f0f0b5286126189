package com.ralvero.yeyu.ui.screens

import androidx.compose.runtime.MutableState
import com.ralvero.yeyu.data.Moment
import com.ralvero.yeyu.data.MomentStore
import com.ralvero.yeyu.ui.components.showToast

private fun commentDraft(state: MutableState<String>) = state.value

private fun replyTarget(state: MutableState<Pair<Long, String>?>) = state.value

private fun menuExpanded(state: MutableState<Boolean>) = state.value

private fun setMenuExpanded(state: MutableState<Boolean>, z: Boolean) { state.value = z }

private fun sheetExpanded(state: MutableState<Boolean>) = state.value

private fun setSheetExpanded(state: MutableState<Boolean>, z: Boolean) { state.value = z }

private fun draftText(state: MutableState<String>) = state.value

// Option 0 toggles the moment's visibility; any other option opens the sheet.
private fun onVisibilityChoice(
  moment: Moment?,
  menuOpen: MutableState<Boolean>,
  context: android.content.Context,
  sheetOpen: MutableState<Boolean>,
  index: Int
) {
  // The menu closes before the null check, so it also closes when no moment is loaded.
  setMenuExpanded(menuOpen, false)
  if (moment == null) return
  if (index == 0) {
    // Any visibility other than 1 becomes 1, so a value such as 2 turns into 1 rather than 0.
    val next = if (moment.visibility == 1) 0 else 1
    MomentStore.setVisibility(moment.id, next) { err ->
      if (err != null) showToast(context, err)
    }
  } else {
    setSheetExpanded(sheetOpen, true)
  }
}

private fun submitComment(
  moment: Moment,
  draft: MutableState<String>,
  replyTarget: MutableState<Pair<Long, String>?>,
  context: android.content.Context
) {
  val text = commentDraft(draft).trim()
  // A draft that is blank or only whitespace sends nothing.
  if (text.isEmpty()) return
  MomentStore.comment(moment.id, text, com.ralvero.yeyu.ui.screens.replyTarget(replyTarget)?.first) { _, err ->
    if (err != null) showToast(context, err)
    else {
      // Draft and reply target are cleared only on success, so a failed send keeps the text for
      // another try.
      setCommentDraft(draft, "")
      setReplyTarget(replyTarget, null)
    }
  }
}
