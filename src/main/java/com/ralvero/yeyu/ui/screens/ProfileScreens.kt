package com.ralvero.yeyu.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvero.yeyu.data.AccountStore
import com.ralvero.yeyu.data.Api
import com.ralvero.yeyu.data.ApiService
import com.ralvero.yeyu.ui.components.AccountAvatar
import com.ralvero.yeyu.ui.components.AppIcons
import com.ralvero.yeyu.ui.components.DividerLine
import com.ralvero.yeyu.ui.components.PrimaryButton
import com.ralvero.yeyu.ui.components.ScreenTopBar
import com.ralvero.yeyu.ui.components.SectionCard
import com.ralvero.yeyu.ui.components.SettingsRow
import com.ralvero.yeyu.ui.components.rememberPhotoBytes
import com.ralvero.yeyu.ui.components.showToast
import com.ralvero.yeyu.ui.theme.bgLight
import com.ralvero.yeyu.ui.theme.textHint
import java.time.LocalDate
import java.time.Period
import java.time.YearMonth
import kotlinx.coroutines.flow.drop

/** 编辑资料：头像上传、emoji、昵称、个性签名；性别与年龄另开一页 */
@Composable
fun ProfileInfoScreen(onBack: () -> Unit, onOpenGenderAge: () -> Unit) {
    val context = LocalContext.current
    val me = AccountStore.current
    val pool = AccountStore.avatarPool
    var nickname by remember { mutableStateOf(me.nickname) }
    val emoji = remember { mutableStateOf(me.emoji) }
    val sign = remember { mutableStateOf(me.signature) }
    val avatarUrl = remember { mutableStateOf(me.avatar) }
    val saving = remember { mutableStateOf(false) }
    val pickAvatar = rememberPhotoBytes { bytes ->
        Api.run({ ui ->
            val url = ApiService.avatar(bytes) ?: throw Api.ApiException(0, "头像上传失败")
            ui { avatarUploaded(url, context, avatarUrl) }
        }) { showToast(context, it) }
    }
    Column(Modifier.fillMaxSize().background(bgLight).windowInsetsPadding(WindowInsets.statusBars).imePadding()) {
        ScreenTopBar("编辑资料", onBack)
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            SectionCard {
                Column(Modifier.fillMaxWidth().padding(vertical = 16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                    Column(Modifier.clickable { pickAvatar() }, horizontalAlignment = Alignment.CenterHorizontally) {
                        AccountAvatar(emoji.value, avatarUrl.value, 72.dp)
                        Spacer(Modifier.height(6.dp))
                        Text("点击更换头像", color = textHint, fontSize = 12.sp)
                    }
                    Spacer(Modifier.height(12.dp))
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), contentPadding = PaddingValues(horizontal = 16.dp)) {
                        items(pool.size, contentType = ProfileSetupItemContentType(ProfileSetupNullContentType, pool),
                            itemContent = profileSetupItemContent(pool, emoji))
                    }
                }
            }
            Spacer(Modifier.height(10.dp))
            SectionCard {
                Column(Modifier.padding(16.dp)) {
                    InputBox(nickname, { nickname = it }, "昵称")
                    Spacer(Modifier.height(10.dp))
                    InputBox(sign.value, { sign.value = it }, "个性签名")
                }
                DividerLine()
                SettingsRow("性别与年龄", icon = AppIcons.birthday, onClick = onOpenGenderAge)
            }
            Box(Modifier.padding(16.dp)) {
                PrimaryButton(text = if (saving.value) "保存中…" else "保存", enabled = !saving.value, onClick = {
                    if (nickname.isBlank()) showToast(context, "昵称不能为空")
                    else {
                        saving.value = true
                        Api.run({ ui -> saveProfile(nickname.trim(), emoji.value, sign, context, onBack, saving, ui) }) {
                            saving.value = false; showToast(context, it)
                        }
                    }
                })
            }
        }
    }
}

/** 性别与生日 */
@Composable
fun GenderAgeScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    val gender = remember { mutableStateOf(AccountStore.current.gender) }
    val birthday = remember { mutableStateOf(AccountStore.current.birthday) }
    val birthdayOpen = remember { mutableStateOf(false) }
    var saving by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().background(bgLight).windowInsetsPadding(WindowInsets.statusBars)) {
        ScreenTopBar("性别与年龄", onBack)
        Column(Modifier.weight(1f).verticalScroll(rememberScrollState())) {
            SectionCard { GenderAgeColumnContent(gender, birthday, birthdayOpen) }
            Box(Modifier.padding(16.dp)) {
                PrimaryButton(text = "保存", enabled = !saving, onClick = {
                    saving = true
                    Api.run({ ui -> saveGenderAge(gender, birthday, context, onBack, ui) }) { saving = false; showToast(context, it) }
                })
            }
        }
    }
}

/** 生日选择：年、月、日各一行可横滑的选项；每次点选都以 yyyy-MM-dd 回调，展开时不改动 */
@Composable
fun BirthdayPicker(value: String, onPick: (String) -> Unit) {
    val init = remember { runCatching { LocalDate.parse(value.take(10)) }.getOrNull() ?: LocalDate.of(2000, 1, 1) }
    val year = remember { mutableIntStateOf(init.year) }
    val month = remember { mutableIntStateOf(init.monthValue) }
    val day = remember { mutableIntStateOf(init.dayOfMonth) }
    val years = remember { (LocalDate.now().year downTo LocalDate.now().year - 100).toList() }
    val months = remember { (1..12).toList() }
    val days = (1..YearMonth.of(year.intValue, month.intValue).lengthOfMonth()).toList()
    val pick by rememberUpdatedState(onPick)
    LaunchedEffect(Unit) {
        // 换到较短的月份时日子取该月最后一天
        snapshotFlow { YearMonth.of(year.intValue, month.intValue).let { it.atDay(day.intValue.coerceAtMost(it.lengthOfMonth())) }.toString() }
            .drop(1).collect { pick(it); day.intValue = LocalDate.parse(it).dayOfMonth }
    }
    Column(Modifier.padding(vertical = 8.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        LazyRow(state = rememberLazyListState(years.indexOf(init.year).coerceAtLeast(0)),
            horizontalArrangement = Arrangement.spacedBy(8.dp), contentPadding = PaddingValues(horizontal = 16.dp)) {
            items(years.size, birthdayYearKey({ it }, years), birthdayYearContentType(::birthdayYearDefaultContentType, years),
                birthdayYearItemContent(years, year))
        }
        LazyRow(state = rememberLazyListState(init.monthValue - 1),
            horizontalArrangement = Arrangement.spacedBy(8.dp), contentPadding = PaddingValues(horizontal = 16.dp)) {
            items(months.size, birthdayMonthKey({ it }, months), birthdayMonthContentType(::birthdayMonthDefaultContentType, months),
                birthdayMonthItemContent(months, month))
        }
        LazyRow(state = rememberLazyListState(init.dayOfMonth - 1),
            horizontalArrangement = Arrangement.spacedBy(8.dp), contentPadding = PaddingValues(horizontal = 16.dp)) {
            items(days.size, birthdayDayKey({ it }, days), birthdayDayContentType(::birthdayDayDefaultContentType, days),
                birthdayDayItemContent(days, day))
        }
    }
}

/** 按 yyyy-MM-dd 生日算周岁；无法解析时为 0 */
fun ageOf(birthday: String): Int =
    runCatching { Period.between(LocalDate.parse(birthday.take(10)), LocalDate.now()).years }.getOrDefault(0)
