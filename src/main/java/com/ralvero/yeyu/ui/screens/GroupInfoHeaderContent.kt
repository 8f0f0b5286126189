/*
 * Renders the top of a group info screen from the GroupInfo snapshot `g`. It shows the avatar,
 * name, group number and a role badge, plus an inline rename control for admins. All mutable state
 * is owned by the caller and passed in as MutableState objects, which invoke reads during
 * composition and writes from callbacks. Renaming runs as follows: tapping the settings row sets
 * editNameState, EditInline then replaces the row, and committing calls GroupStore.rename. On
 * success the code leaves edit mode, calls reloadGroupInfo with the shared states and shows a
 * toast.
 */
package com.ralvero.yeyu.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvero.yeyu.data.GroupStore
import com.ralvero.yeyu.ui.components.AppIcons
import com.ralvero.yeyu.ui.components.DividerLine
import com.ralvero.yeyu.ui.components.GroupAvatar
import com.ralvero.yeyu.ui.components.SettingsRow
import com.ralvero.yeyu.ui.components.showToast
import com.ralvero.yeyu.ui.theme.bgBrandTint
import com.ralvero.yeyu.ui.theme.brandBlue
import com.ralvero.yeyu.ui.theme.textSecondary

// 群资料页头部：头像、群名、群号、身份标签，以及管理员可见的群名称编辑项。
internal class GroupInfoHeaderContent(
    private val g: com.ralvero.yeyu.data.GroupInfo,
    private val groupId: Long,
    private val context: Context,
    private val loadErrorState: androidx.compose.runtime.MutableState<String?>,
    private val infoState: androidx.compose.runtime.MutableState<com.ralvero.yeyu.data.GroupInfo?>,
    private val noticesState: androidx.compose.runtime.MutableState<List<com.ralvero.yeyu.data.GroupNotice>>,
    // 群名称就地编辑：编辑态开关 + 草稿。
    private val editNameState: androidx.compose.runtime.MutableState<Boolean>,
    private val nameTextState: androidx.compose.runtime.MutableState<String>,
    private val loadingState: androidx.compose.runtime.MutableState<Boolean>,
    private val noticeTextState: androidx.compose.runtime.MutableState<String>,
) {
    /**
     * The displayed name and badge come from `g`, not from infoState, so they change only when the
     * caller builds this header with a new GroupInfo.
     */
    @androidx.compose.runtime.Composable
    operator fun invoke() {
        androidx.compose.foundation.layout.Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box {
                GroupAvatar(g.id, size = 52.dp)
            }
            Spacer(Modifier.width(14.dp))
            // A weight of 1f makes the name column take the leftover width, which pushes the role
            // badge to the row's end.
            androidx.compose.foundation.layout.Column(modifier = Modifier.weight(1f)) {
                Text(text = g.name, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
                Spacer(Modifier.height(3.dp))
                Text(text = "群号 ${g.groupNo}", fontSize = 12.sp, color = textSecondary)
            }
            when {
                // The `when` takes the first true branch, so owner beats admin. With iAmOwner and
                // iAmAdmin both true, only 群主 appears. With neither flag set, no badge is drawn.
                g.iAmOwner -> Text(
                    text = "群主",
                    fontSize = 11.sp,
                    color = brandBlue,
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(bgBrandTint)
                        .padding(horizontal = 6.dp, vertical = 2.dp)
                )

                g.iAmAdmin -> Text(
                    text = "管理员", fontSize = 11.sp, color = brandBlue,
                    modifier = Modifier
                        .clip(RoundedCornerShape(8.dp))
                        .background(bgBrandTint)
                        .padding(horizontal = 6.dp, vertical = 2.dp)
                )

                else -> Unit
            }
        }
        // Only iAmAdmin controls this section. A user whose iAmOwner is true but iAmAdmin is false
        // gets the owner badge and no rename item.
        if (g.iAmAdmin) {
            DividerLine(Modifier.padding(start = 16.dp))
//            修改群名称项。
            // 群名称就地编辑：编辑中显示输入框，否则显示设置行。
            if (editNameState.value) {
                // An edit that would go past 20 characters is dropped whole rather than truncated.
                // Pasting 25 characters leaves the draft unchanged. Trimming happens only at
                // commit, so the draft itself can keep leading or trailing spaces.
                EditInline(
                    value = nameTextState.value,
                    onValueChange = { v ->
                        if (v.length <= 20) nameTextState.value = v
                    },
                    placeholder = "群名称",
                    onCommit = {
                        GroupStore.rename(groupId, nameTextState.value.trim()) { err ->
                            if (err != null) showToast(context, err)
                            else {
                                // When err is non-null, only a toast is shown and edit mode stays
                                // on, so the user can fix the draft and commit again.
                                editNameState.value = false
                                // The reload receives every shared state, including the name draft
                                // and notice states, so they are refreshed together with
                                // infoState.
                                reloadGroupInfo(
                                    groupId,
                                    loadingState,
                                    loadErrorState,
                                    infoState,
                                    nameTextState,
                                    noticeTextState,
                                    noticesState
                                )
                                showToast(context, "群名称已修改")
                            }
                        }
                    }
                )
            } else {
                // A click only flips the flag and leaves nameTextState as it is, so the input
                // opens with whatever draft that state already holds.
                SettingsRow(
                    title = "修改群名称",
                    icon = AppIcons.edit,
                    value = g.name,
                    onClick = { editNameState.value = true }
                )
            }
        }
    }

}
