/*
 * Builds the sign-in screens: phone login by SMS code or password, the SMS code page, password
 * reset and first-time profile setup. Shared helpers check and mask phone numbers and draw the
 * rounded input box and the image header. Phone entry goes through a native EditText whose watcher
 * writes into a MutableState owned by the calling screen. Login and profile setup only check input
 * and pass it to callbacks, while the SMS and reset pages call AuthFlow themselves and get results
 * in callbacks. Both code pages run a 60-second resend countdown driven by a LaunchedEffect keyed
 * on the seconds left.
 */
package com.ralvero.yeyu.ui.screens

import android.app.Activity
import android.text.InputType
import android.widget.EditText
import androidx.annotation.DrawableRes
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.ralvero.yeyu.R
import com.ralvero.yeyu.data.AccountStore
import com.ralvero.yeyu.data.ApiService
import com.ralvero.yeyu.data.AuthFlow
import com.ralvero.yeyu.data.Session
import com.ralvero.yeyu.ui.components.PrimaryButton
import com.ralvero.yeyu.ui.components.ScreenTopBar
import com.ralvero.yeyu.ui.components.showToast
import com.ralvero.yeyu.ui.theme.brandBlue
import com.ralvero.yeyu.ui.theme.cardGray
import com.ralvero.yeyu.ui.theme.textHint
import com.ralvero.yeyu.ui.theme.textPrimary
import com.ralvero.yeyu.ui.theme.textSecondary
import kotlinx.coroutines.delay

/** 手机号为空或 +86 号码不足 11 位时返回提示语，否则 null */
private fun phoneError(phone: String, area: String): String? = when {
    // Blank is checked first, so an empty number never reaches the length rule. For +86 only
    // exactly 11 characters pass, so 1381234 gives 请输入正确的手机号; any other area code only needs a
    // non-blank number.
    phone.isBlank() -> "请输入手机号"
    area == "+86" && phone.length != 11 -> "请输入正确的手机号"
    else -> null
}

/** 138****8000 */
internal fun maskPhone(p: String): String = if (p.length >= 7) p.take(3) + "****" + p.takeLast(4) else p

/** 灰底圆角输入框，空时显示提示字 */
@Composable
internal fun InputBox(
    value: String,
    onChange: (String) -> Unit,
    hint: String,
    modifier: Modifier = Modifier,
    password: Boolean = false,
    keyboard: KeyboardType = KeyboardType.Text,
    trailing: @Composable () -> Unit = {},
) {
    // The trailing slot comes after the weighted box, so it stays at the right edge however long
    // the text gets.
    Row(modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(cardGray).padding(horizontal = 14.dp),
        verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.weight(1f).padding(vertical = 13.dp)) {
            // The hint is drawn under the text field in the same Box and only while value is
            // empty, so it disappears with the first typed character.
            if (value.isEmpty()) Text(hint, color = textHint, fontSize = 15.sp)
            // onChange receives the raw text. Any filtering or length cap is up to the caller, as
            // the code and query boxes do.
            BasicTextField(value = value, onValueChange = onChange, singleLine = true,
                textStyle = TextStyle(fontSize = 15.sp, color = textPrimary),
                visualTransformation = if (password) PasswordVisualTransformation() else VisualTransformation.None,
                keyboardOptions = KeyboardOptions(keyboardType = keyboard),
                modifier = Modifier.fillMaxWidth())
        }
        trailing()
    }
}

/** 手机号输入：原生输入框 + PhoneDigitsWatcher（只留数字，最多 11 位） */
@Composable
private fun PhoneField(phone: MutableState<String>, modifier: Modifier = Modifier) {
    // Only a factory is given, so the EditText is built once and owns its text; later writes to
    // phone.value from elsewhere are not pushed back into the field.
    AndroidView(modifier = modifier, factory = { ctx ->
        EditText(ctx).apply {
            // Dropping the EditText's own background and padding lets the gray rounded container
            // around it supply the look.
            background = null
            setPadding(0, 0, 0, 0)
            textSize = 15f
            hint = "请输入手机号"
            setTextColor(textPrimary.toArgb()); setHintTextColor(textHint.toArgb())
            inputType = InputType.TYPE_CLASS_PHONE
            // The watcher is attached before setText, so the initial value also passes through it.
            addTextChangedListener(PhoneDigitsWatcher(phone))
            setText(phone.value)
        }
    })
}

/** 登录页顶部头图与标题 */
@Composable
private fun AuthHeader(@DrawableRes art: Int, title: String, sub: String, onBack: (() -> Unit)? = null) {
    Box(Modifier.fillMaxWidth()) {
        // aspectRatio 2.4 sets the height from the width: a 360dp-wide screen gives a 150dp-tall
        // image, cropped to fill.
        Image(painterResource(art), null, Modifier.fillMaxWidth().aspectRatio(2.4f), contentScale = ContentScale.Crop)
        Column(Modifier.align(Alignment.BottomStart).padding(horizontal = 24.dp, vertical = 18.dp)) {
            Text(title, color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            Text(sub, color = Color(0xCCFFFFFF), fontSize = 13.sp)
        }
        // The back icon gets status-bar padding because the header is drawn from the very top of
        // screens that add no status-bar inset themselves.
        if (onBack != null) Icon(painterResource(R.drawable.ic_arrow_back_filled), "返回", tint = Color.White,
            modifier = Modifier.windowInsetsPadding(WindowInsets.statusBars).padding(14.dp).size(22.dp).clickable { onBack() })
    }
}

/** 登录：验证码登录（先到短信页）或手机号 + 密码登录 */
@Composable
fun LoginScreen(
    prefill: String,
    onSendSms: () -> Unit,
    onPhoneSubmit: (String, String) -> Unit,
    onPasswordSubmit: (String, String) -> Unit,
    onForgotPassword: () -> Unit,
) {
    val context = LocalContext.current
    // phone is kept as a MutableState rather than a delegated var because PhoneField's watcher
    // writes into the holder directly.
    val phone = remember { mutableStateOf(prefill) }
    // The area code starts from the value held in Session and changes only through the dropdown
    // below.
    var area by remember { mutableStateOf(Session.loginPhoneArea) }
    var areaOpen by remember { mutableStateOf(false) }
    var byPassword by remember { mutableStateOf(false) }
    var pwd by remember { mutableStateOf("") }
    var showPwd by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().background(Color.White).verticalScroll(rememberScrollState()).imePadding()) {
        AuthHeader(R.drawable.auth_header_login, "欢迎来到椰屿", "未注册的手机号验证后自动创建账号")
        Column(Modifier.padding(24.dp)) {
            Row(verticalAlignment = Alignment.Bottom) {
                // Each pair maps a mode flag to its tab label; the selected label is drawn larger
                // and bold.
                listOf(false to "验证码登录", true to "密码登录").forEach { (pw, label) ->
                    Text(label, fontSize = if (byPassword == pw) 18.sp else 15.sp, color = if (byPassword == pw) textPrimary else textSecondary,
                        fontWeight = if (byPassword == pw) FontWeight.Bold else FontWeight.Normal,
                        modifier = Modifier.padding(end = 22.dp).clickable { byPassword = pw })
                }
            }
            Spacer(Modifier.height(18.dp))
            Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(cardGray).padding(horizontal = 14.dp, vertical = 12.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Box {
                    Text("$area ▾", fontSize = 15.sp, color = textPrimary, modifier = Modifier.clickable { areaOpen = true })
                    DropdownMenu(expanded = areaOpen, onDismissRequest = { areaOpen = false }) {
                        // Each entry of AuthFlow.countries is split into a display name and a
                        // dialing code; picking one sets area and closes the menu.
                        AuthFlow.countries.forEach { (name, code) ->
                            DropdownMenuItem(text = { Text("$name $code") }, onClick = { area = code; areaOpen = false })
                        }
                    }
                }
                Spacer(Modifier.width(12.dp))
                PhoneField(phone, Modifier.weight(1f))
            }
            if (byPassword) {
                Spacer(Modifier.height(12.dp))
                // password is passed as !showPwd, so the text stays masked until the eye icon
                // flips showPwd.
                InputBox(pwd, { pwd = it }, "请输入密码", password = !showPwd, keyboard = KeyboardType.Password) {
                    Icon(painterResource(if (showPwd) R.drawable.ic_visibility else R.drawable.ic_visibility_off),
                        if (showPwd) "隐藏密码" else "显示密码", tint = textHint,
                        modifier = Modifier.size(20.dp).clickable { showPwd = !showPwd })
                }
            }
            Spacer(Modifier.height(24.dp))
            // The phone is checked first and the password only in password mode, so a single toast
            // shows the first problem. Password login passes phone and password, while code login
            // passes phone and area.
            PrimaryButton(text = if (byPassword) "登录" else "获取验证码", onClick = {
                val err = phoneError(phone.value, area) ?: if (byPassword && pwd.isBlank()) "请输入密码" else null
                when {
                    err != null -> showToast(context, err)
                    byPassword -> onPasswordSubmit(phone.value, pwd)
                    else -> onPhoneSubmit(phone.value, area)
                }
            })
            Spacer(Modifier.height(14.dp))
            // SpaceBetween with a 1dp spacer in place of the missing left link keeps 忘记密码 at the
            // right edge.
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                // 记住的手机号：一键发验证码（区号固定 +86）
                if (prefill.isNotBlank() && !byPassword) {
                    // This link uses the remembered prefill, not what is typed now. maskPhone
                    // shows 13812348000 as 138****8000 and leaves numbers shorter than 7
                    // characters as they are.
                    Text("${maskPhone(prefill)} 一键获取验证码", fontSize = 13.sp, color = brandBlue, modifier = Modifier.clickable { onSendSms() })
                } else Spacer(Modifier.width(1.dp))
                if (byPassword) Text("忘记密码？", fontSize = 13.sp, color = textSecondary, modifier = Modifier.clickable { onForgotPassword() })
            }
        }
    }
}

/** 短信验证码：进入即发码，查询是否已注册；验证后登录或注册 */
@Composable
fun SmsCodeScreen(
    phone: String,
    area: String,
    onSuccess: (ApiService.LoginResult) -> Unit,
    onBack: () -> Unit,
    onCodeBack: () -> Unit,
    codeComplete: Boolean,
) {
    val context = LocalContext.current
    // talktool://qa/login 链接带的 6 位验证码直接填入
    var code by remember {
        // Read once, when the screen is first composed. If the context is not an Activity or the
        // link has no code parameter, the field starts empty.
        mutableStateOf(if (codeComplete) (context as? Activity)?.intent?.data?.getQueryParameter("code").orEmpty() else "")
    }
    // Seconds left before a resend is allowed; 0 means the resend link is active.
    var left by remember { mutableIntStateOf(0) }
    // null until the account check answers. null and true both show the plain login label; only
    // false shows the sign-up hint and 注册并登录.
    var exists by remember { mutableStateOf<Boolean?>(null) }
    // Set instead of sending when a captcha is required. It shows the confirm dialog, whose
    // confirm button then calls send.
    var askCaptcha by remember { mutableStateOf(false) }
    var busy by remember { mutableStateOf(false) }
    fun send() {
        // The countdown starts before the request, so the resend link is disabled at once; a send
        // error resets it to 0 so the user can try again.
        left = 60
        AuthFlow.sendSms(phone, "login") { err ->
            if (err != null) { left = 0; showToast(context, err) } else showToast(context, "验证码已发送")
        }
    }
    // 服务器开启验证码时，先完成安全验证再发短信
    fun requestCode() { if (AuthFlow.captchaReady) askCaptcha = true else send() }
    // Keyed on phone, so it runs on entry and again if the number changes. When codeComplete is
    // set, no new code is requested here. A failed account check leaves exists at null.
    LaunchedEffect(phone) {
        AuthFlow.queryCaptcha()
        AuthFlow.accountExists(phone) { e, err -> if (err == null) exists = e }
        if (!codeComplete) requestCode()
    }
    // Each change of left restarts this effect, which waits one second and subtracts one. So 60
    // ticks down to 0 and stops there, because at 0 the effect does nothing.
    LaunchedEffect(left) { if (left > 0) { delay(1000); left -= 1 } }
    Column(Modifier.fillMaxSize().background(Color.White).verticalScroll(rememberScrollState()).imePadding()) {
        AuthHeader(R.drawable.auth_header_sms, "输入验证码", "验证码已发送至 $area ${maskPhone(phone)}", onBack)
        Column(Modifier.padding(24.dp)) {
            if (exists == false) {
                Text("该手机号尚未注册，验证后将自动创建账号", fontSize = 13.sp, color = textSecondary)
                Spacer(Modifier.height(12.dp))
            }
            // Non-digits are stripped and the input is cut to 6 characters, so the check on submit
            // only has to compare the length with 6.
            InputBox(code, { code = it.filter(Char::isDigit).take(6) }, "请输入 6 位验证码", keyboard = KeyboardType.Number) {
                // The resend link can be clicked only at 0 seconds; while counting it shows text
                // such as 42s 后重发 in the hint color.
                Text(if (left > 0) "${left}s 后重发" else "重新获取", fontSize = 14.sp, color = if (left > 0) textHint else brandBlue,
                    modifier = Modifier.clickable(enabled = left == 0) { requestCode() })
            }
            Spacer(Modifier.height(24.dp))
            // busy disables the button while a login runs; the callback clears it on every path.
            PrimaryButton(text = if (exists == false) "注册并登录" else "登录", enabled = !busy, onClick = {
                if (code.length != 6) showToast(context, "请输入 6 位验证码")
                else {
                    busy = true
                    AuthFlow.loginBySms(phone, code) { r, err ->
                        busy = false
                        // onSuccess is called only when there is no error and the result is
                        // non-null; if both are null, nothing happens beyond clearing busy.
                        if (err != null) showToast(context, err) else if (r != null) onSuccess(r)
                    }
                }
            })
            Spacer(Modifier.height(14.dp))
            Text("更换手机号", fontSize = 13.sp, color = textSecondary, modifier = Modifier.clickable { onCodeBack() })
        }
    }
    // The dialog is composed outside the Column so it overlays the page; dismissing it sends
    // nothing.
    if (askCaptcha) ConfirmDialog("安全验证", "为保障账号安全，请确认是本人在操作", confirmText = "我已确认",
        onConfirm = { askCaptcha = false; send() }, onDismiss = { askCaptcha = false })
}

/** 忘记密码：短信验证码 + 新密码 */
@Composable
fun ForgotPasswordScreen(phone: String, onBack: () -> Unit) {
    val context = LocalContext.current
    // A separate holder seeded from phone lets the user correct the number here without changing
    // the caller's value.
    val p = remember { mutableStateOf(phone) }
    var code by remember { mutableStateOf("") }
    var pwd by remember { mutableStateOf("") }
    var left by remember { mutableIntStateOf(0) }
    // Same one-second countdown as the SMS page, but here it starts only from the 获取验证码 link
    // below.
    LaunchedEffect(left) { if (left > 0) { delay(1000); left -= 1 } }
    Column(Modifier.fillMaxSize().background(Color.White).windowInsetsPadding(WindowInsets.statusBars).imePadding()) {
        ScreenTopBar("找回密码", onBack)
        Column(Modifier.padding(24.dp)) {
            Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(cardGray).padding(horizontal = 14.dp, vertical = 12.dp)) {
                PhoneField(p, Modifier.fillMaxWidth())
            }
            Spacer(Modifier.height(12.dp))
            InputBox(code, { code = it.filter(Char::isDigit).take(6) }, "短信验证码", keyboard = KeyboardType.Number) {
                Text(if (left > 0) "${left}s" else "获取验证码", fontSize = 14.sp, color = if (left > 0) textHint else brandBlue,
                    modifier = Modifier.clickable(enabled = left == 0) {
                        // The area is fixed to +86 on this page, so the number must be exactly 11
                        // characters before a code is sent.
                        val err = phoneError(p.value, "+86")
                        if (err != null) showToast(context, err)
                        else {
                            left = 60
                            // The reset_password purpose is passed to AuthFlow.sendSms here, where
                            // the SMS login page passes login.
                            AuthFlow.sendSms(p.value, "reset_password") { e ->
                                if (e != null) { left = 0; showToast(context, e) } else showToast(context, "验证码已发送")
                            }
                        }
                    })
            }
            Spacer(Modifier.height(12.dp))
            InputBox(pwd, { pwd = it }, "设置新密码", password = true, keyboard = KeyboardType.Password)
            Spacer(Modifier.height(24.dp))
            // Checks phone, then code, then password, and shows only the first failure. On success
            // it toasts and leaves through onBack; on error it stays so the user can retry.
            PrimaryButton(text = "重置密码", onClick = {
                val err = phoneError(p.value, "+86") ?: when {
                    code.isBlank() -> "请输入验证码"
                    pwd.isBlank() -> "请输入新密码"
                    else -> null
                }
                if (err != null) showToast(context, err)
                else AuthFlow.resetPassword(p.value, code, pwd) { e ->
                    if (e != null) showToast(context, e) else { showToast(context, "密码已重置，请用新密码登录"); onBack() }
                }
            })
        }
    }
}

/** 首次完善资料：头像 emoji、昵称、性别与生日；可跳过 */
@Composable
fun ProfileSetupScreen(
    onEnter: () -> Unit,
    onBack: (() -> Unit)?,
    onSubmit: (nickname: String, emoji: String, gender: Int, birthday: String) -> Unit,
) {
    val context = LocalContext.current
    // pool.first() below throws on an empty list, so the avatar pool must hold at least one entry.
    val pool = AccountStore.avatarPool
    // Starts with a random nickname; the 随机 link replaces it with another.
    var nickname by remember { mutableStateOf(AccountStore.randomNickname()) }
    val emoji = remember { mutableStateOf(pool.first()) }
    // Gender, birthday and the picker flag are MutableState holders because they are passed to
    // GenderAgeColumnContent as holders rather than values. Gender starts at 0 and birthday starts
    // empty.
    val gender = remember { mutableStateOf(0) }
    val birthday = remember { mutableStateOf("") }
    val birthdayOpen = remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().background(Color.White).windowInsetsPadding(WindowInsets.statusBars)
        .verticalScroll(rememberScrollState()).imePadding()) {
        Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 12.dp), verticalAlignment = Alignment.CenterVertically) {
            // The back arrow shows only when onBack is supplied. 跳过 always shows and calls onEnter
            // without submitting anything.
            if (onBack != null) Icon(painterResource(R.drawable.ic_arrow_back_filled), "返回", tint = textPrimary,
                modifier = Modifier.size(22.dp).clickable { onBack() })
            Spacer(Modifier.weight(1f))
            Text("跳过", fontSize = 14.sp, color = textSecondary, modifier = Modifier.clickable { onEnter() })
        }
        Column(Modifier.padding(horizontal = 24.dp)) {
            Text("完善资料", fontSize = 24.sp, fontWeight = FontWeight.Bold, color = textPrimary)
            Spacer(Modifier.height(4.dp))
            Text("选个头像、起个昵称，让朋友更容易认出你", fontSize = 13.sp, color = textSecondary)
            Spacer(Modifier.height(20.dp))
            // The large preview shows whichever emoji is in the emoji holder at the moment.
            Box(Modifier.size(72.dp).clip(CircleShape).background(cardGray).align(Alignment.CenterHorizontally),
                contentAlignment = Alignment.Center) { Text(emoji.value, fontSize = 36.sp) }
            Spacer(Modifier.height(14.dp))
        }
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp), contentPadding = PaddingValues(horizontal = 24.dp)) {
            // One item per pool entry; the item content receives the pool and the emoji holder.
            items(pool.size, contentType = ProfileSetupItemContentType(ProfileSetupNullContentType, pool),
                itemContent = profileSetupItemContent(pool, emoji))
        }
        Spacer(Modifier.height(16.dp))
        InputBox(nickname, { nickname = it }, "请输入昵称", Modifier.padding(horizontal = 24.dp)) {
            Text("随机", fontSize = 14.sp, color = brandBlue, modifier = Modifier.clickable { nickname = AccountStore.randomNickname() })
        }
        Spacer(Modifier.height(8.dp))
        GenderAgeColumnContent(gender, birthday, birthdayOpen)
        Box(Modifier.padding(24.dp)) {
            // A blank nickname is refused. Otherwise the trimmed nickname is submitted with the
            // chosen emoji, gender and birthday as they stand, so the birthday may be empty.
            PrimaryButton(text = "进入椰屿", onClick = {
                if (nickname.isBlank()) showToast(context, "请输入昵称")
                else onSubmit(nickname.trim(), emoji.value, gender.value, birthday.value)
            })
        }
    }
}
