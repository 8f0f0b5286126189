/*
 * Draws a gender chooser and a collapsible birthday row, reading and writing MutableState owned by
 * the caller, which keeps the values for saving. Tapping a chip stores 1, 2 or 0 in gender.
 * Tapping the birthday row flips birthdayOpen, and BirthdayPicker is shown only while it is true.
 */
package com.ralvero.yeyu.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.ralvero.yeyu.ui.components.AppIcons
import com.ralvero.yeyu.ui.components.DividerLine
import com.ralvero.yeyu.ui.components.SettingsRow
import com.ralvero.yeyu.ui.theme.brandBlue
import com.ralvero.yeyu.ui.theme.cardGray
import com.ralvero.yeyu.ui.theme.textHint
import com.ralvero.yeyu.ui.theme.textSecondary

/** 性别与年龄：性别选择；生日为收起式入口（点击展开日期选择） */
@Composable
internal fun GenderAgeColumnContent(
    gender: MutableState<Int>,
    birthday: MutableState<String>,
    birthdayOpen: MutableState<Boolean>,
) {
    // Only the gender section sits in this padded Column; the divider, birthday row and picker are
    // emitted straight into the caller's layout.
    Column(Modifier.padding(16.dp)) {
        Text("性别", fontWeight = FontWeight.Medium, fontSize = 16.sp)
        Spacer(Modifier.height(4.dp))
        Text("性别与年龄仅用于内容推荐，可在资料中设置为保密", color = textHint, fontSize = 12.sp)
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
            // Each pair is a stored code and its label; a chip is highlighted when its code equals
            // gender.value, so any other value highlights none.
            listOf(1 to "男", 2 to "女", 0 to "保密").forEach { (v, l) ->
                Box(
                    Modifier.clip(RoundedCornerShape(16.dp))
                        .background(if (gender.value == v) brandBlue else cardGray)
                        .clickable { gender.value = v }.padding(horizontal = 18.dp, vertical = 7.dp),
                ) { Text(l, color = if (gender.value == v) Color.White else textSecondary, fontSize = 14.sp) }
            }
        }
    }
    DividerLine()
    // A blank birthday shows the unset label; otherwise the stored date is followed by the age
    // from ageOf.
    SettingsRow("生日", icon = AppIcons.birthday, value = if (birthday.value.isBlank()) "未设置" else "${birthday.value} · ${ageOf(birthday.value)} 岁") {
        // Toggling lets the same row both open and close the picker.
        birthdayOpen.value = !birthdayOpen.value
    }
    // Picking overwrites birthday but leaves birthdayOpen unchanged, so the picker stays open.
    if (birthdayOpen.value) BirthdayPicker(birthday.value) { birthday.value = it }
}
