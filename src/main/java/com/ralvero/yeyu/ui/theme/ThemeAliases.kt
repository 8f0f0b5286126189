package com.ralvero.yeyu.ui.theme

/**
 * Lower-case names the screens import; each is the same value as the capitalised colour in Theme.kt
 * (a file of its own, as the two names would share one JVM getter name there).
 */
val brandBlue = BrandBlue
val bgLight = BgLight
val bgCard = BgCard
val cardGray = CardGray
val dividerColor = DividerColor
val textPrimary = TextPrimary
val textSecondary = TextSecondary
val textHint = TextHint
val dangerRed = DangerRed
val authGradientStart = AuthGradientStart
val authGradientMid = AuthGradientMid
val authGradientEnd = AuthGradientEnd
