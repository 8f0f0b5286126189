/*
 * Defines the app's colors as top-level constants and maps some of them into a Material 3 light
 * ColorScheme. TalkToolTheme wraps content in MaterialTheme with that scheme and a fixed
 * typography scale. It also overrides LocalDensity for the content, so every sp size is scaled by
 * the system font scale times SettingsStore.fontScale, while dp sizes keep the original density.
 */
package com.ralvero.yeyu.ui.theme

import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.sp
import com.ralvero.yeyu.data.SettingsStore

// ── 亮色主题色板 ──────────────────────────────────────────

val BrandBlue = Color(0xFF3B82F6)
val BrandBlueDeep = Color(0xFF4F46E5)
val Gold = Color(0xFFFFD166)

/**
 * BgLight and CardGray hold the same value, so the scheme's background and surfaceVariant look
 * identical.
 */
val BgLight = Color(0xFFF5F5F5)
val BgCard = Color(0xFFFFFFFF)
val CardGray = Color(0xFFF5F5F5)
val DividerColor = Color(0xFFEFEFEF)

val TextPrimary = Color(0xFF111111)
val TextSecondary = Color(0xFF888888)
val TextHint = Color(0xFFB5B5B5)

/**
 * These colors and the auth gradient stops are not placed in LightColors, so they reach the UI
 * only where code names them directly.
 */
val PlanetBg = Color(0xFF0E1330)
val PlanetBgDeep = Color(0xFF141A3C)
val PlanetCard = Color(0xFF1A2142)
val PlanetTextSub = Color(0xFF9AA3C0)
val OnlineGreen = Color(0xFF3CC17E)
val DangerRed = Color(0xFFFF3B30)

val AuthGradientStart = Color(0xFF2E8BF5)
val AuthGradientMid = Color(0xFF4C6BF6)
val AuthGradientEnd = Color(0xFF8B5CF6)

/** 浅品牌底（未点赞的胶囊），上面的 brandBlue 文字保持清晰 */
val bgBrandTint = Color(0xFFEAF1FE)
/** 浅色按钮的藏青描边 */
val borderNavy = Color(0x4D1E2A5A)
/** 次要占位文字（如未填的位置），比 textHint 深，白底上可读 */
val textPlaceholder = Color(0xFF8A8F9C)

/**
 * Slots not set here keep the lightColorScheme defaults. Primary containers pair the light brand
 * tint with BrandBlueDeep text.
 */
private val LightColors: ColorScheme = lightColorScheme(
    primary = BrandBlue,
    onPrimary = Color.White,
    primaryContainer = bgBrandTint,
    onPrimaryContainer = BrandBlueDeep,
    surface = BgCard,
    background = BgLight,
    onSurface = TextPrimary,
    onBackground = TextPrimary,
    surfaceVariant = CardGray,
    onSurfaceVariant = TextSecondary,
    error = DangerRed,
    outline = DividerColor
)

@Composable
fun TalkToolTheme(content: @Composable () -> Unit) {
    // Worked example: a system fontScale of 1.2 and a SettingsStore.fontScale of 1.1 give a
    // provided fontScale of 1.32, so bodyMedium's 14.sp lays out at about 18.5 dp. Density is
    // passed through unchanged, so dp sizes are unaffected. labelLarge sets no color, so its color
    // comes from the surrounding content color.
    MaterialTheme(
        colorScheme = LightColors,
        // 字体大小档位：在系统字体缩放上再乘 SettingsStore.fontScale，所有 sp 文字随之变化
        content = {
            val d = LocalDensity.current
            CompositionLocalProvider(LocalDensity provides Density(d.density, d.fontScale * SettingsStore.fontScale), content = content)
        },
        typography = Typography(
            headlineLarge = TextStyle(fontSize = 30.sp, fontWeight = FontWeight.Bold, color = TextPrimary),
            headlineMedium = TextStyle(fontSize = 24.sp, fontWeight = FontWeight.Bold, color = TextPrimary),
            titleLarge = TextStyle(fontSize = 19.sp, fontWeight = FontWeight.SemiBold, color = TextPrimary),
            titleMedium = TextStyle(fontSize = 16.sp, fontWeight = FontWeight.Medium, color = TextPrimary),
            bodyLarge = TextStyle(fontSize = 16.sp, color = TextPrimary),
            bodyMedium = TextStyle(fontSize = 14.sp, color = TextPrimary),
            bodySmall = TextStyle(fontSize = 12.sp, color = TextSecondary),
            labelLarge = TextStyle(
                fontSize = 16.sp,
                fontWeight = FontWeight.Medium
            )
        )
    )
}
