/*
 * Shared pieces for the form screens: the standard outer padding for a single-line InputBox, and
 * the tappable 获取验证码 label placed beside it.
 */
package com.ralvero.yeyu.ui.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvero.yeyu.ui.theme.brandBlue

/** 表单页单行输入框（InputBox）的外边距 */
internal val FormPadding = Modifier.padding(horizontal = 16.dp, vertical = 6.dp)

/** 输入框右侧的「获取验证码」 */
@Composable
internal fun SendCodeText(onClick: () -> Unit) {
    // padding comes after clickable, so the 10dp gap is part of the touch area.
    Text("获取验证码", color = brandBlue, fontSize = 14.sp, modifier = Modifier.clickable(onClick = onClick).padding(start = 10.dp))
}
