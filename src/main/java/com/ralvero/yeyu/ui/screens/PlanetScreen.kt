package com.ralvero.yeyu.ui.screens

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvero.yeyu.R
import com.ralvero.yeyu.data.Api
import com.ralvero.yeyu.data.PlanetModule
import com.ralvero.yeyu.data.PlanetStore
import com.ralvero.yeyu.ui.components.NetImage
import com.ralvero.yeyu.ui.components.showToast
import com.ralvero.yeyu.ui.theme.bgBrandTint
import com.ralvero.yeyu.ui.theme.bgCard
import com.ralvero.yeyu.ui.theme.bgLight
import com.ralvero.yeyu.ui.theme.brandBlue
import com.ralvero.yeyu.ui.theme.textHint
import com.ralvero.yeyu.ui.theme.textPrimary
import com.ralvero.yeyu.ui.theme.textSecondary

// ===========================================
// 星球页：banner + 模块卡片 + 客服入口
// ===========================================
private val SubText = textSecondary
// 图标蓝 #2B5BC7
private val IconBlue = Color(0xFF2B5BC7)

// 需外跳的模块 key → 外部 App 包名
private val EXTERNAL_APP_PKG = mapOf("life" to "com.yeshushenghuo.store", "time" to "uni.app.UNI191907F")

fun moduleEmojiFor(key: String): String = when (key) {
    "drama" -> "🎞️"
    "live" -> "📹"
    "time" -> "⏱️"
    "circle" -> "💬"
    "life" -> "🌴"
    "support" -> "💬"
    "mall" -> "🛒"
    "farm" -> "🌱"
    "task" -> "🎯"
    "game" -> "🎮"
    else -> "🌌"
}

/** 启动外部 App。返回 null=成功，否则为提示文案。*/
private fun launchExternalApp(context: Context, pkg: String): String? {
    // A null launch intent means the package has no launcher activity this app can see. That is
    // reported the same way as "not installed".
    val pm: PackageManager = context.packageManager
    val intent: Intent? = pm.getLaunchIntentForPackage(pkg)
    if (intent == null) return "暂未安装"
    // This call may run with a non-Activity context, so the app is started in its own task.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    // Returns null on success. On failure it returns the text for the caller to show as a toast,
    // with one message per failure kind.
    return try {
        context.startActivity(intent)
        null
    } catch (_: ActivityNotFoundException) {
        "暂未安装"
    } catch (_: SecurityException) {
        "App 被系统限制启动，请手动打开"
    } catch (e: Exception) {
        "打开失败：${e.message ?: e.javaClass.simpleName}"
    }
}

/** 用系统浏览器打开下载链接，打不开时提示。 */
private fun openDownloadUrl(context: Context, url: String) {
    try {
        // Any scheme in the URL is passed to the system. If nothing can handle it, the catch below
        // turns that into a toast instead of a crash.
        val i = Intent(Intent.ACTION_VIEW, Uri.parse(url)).apply {
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(i)
    } catch (_: Exception) {
        showToast(context, "无法打开下载链接")
    }
}

@Composable
fun PlanetScreen(onOpen: (String, String) -> Unit, onOpenSupport: () -> Unit) {
    val ctx = LocalContext.current
    var loaded by remember { mutableStateOf(false) }
    // LaunchedEffect(Unit) runs once each time the screen enters composition. loaded only becomes
    // true after loadPlanetModules returns inside the block. Until then an empty list shows "加载中…"
    // instead of "暂无模块".
    LaunchedEffect(Unit) { Api.run({ Api.loadPlanetModules(); loaded = true }) { } }
    // 只展示后台开启的模块
    val modules = PlanetStore.modules.filter { it.enabled }

    Box(Modifier.fillMaxSize().background(bgLight)) {
        LazyColumn(Modifier.fillMaxSize()) {
            item { Spacer(Modifier.height(10.dp)) }
            item { BannerCard() }
            // ── 标题 ──
            item {
                Row(
                    Modifier.fillMaxWidth().padding(start = 20.dp, top = 16.dp, end = 20.dp, bottom = 10.dp),
                    verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                    // Thin vertical accent bar, 3dp wide and 14dp tall, clipped to rounded ends and
                    // filled with the brand colour.
                    Box(Modifier.size(3.dp, 14.dp).clip(CircleShape).background(brandBlue))
                    Spacer(Modifier.width(7.dp))
                    Text("\u6930\u6570\u529f\u80fd", color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                    // The weight takes up all leftover row width, which pushes the hint text to the
                    // right edge.
                    Spacer(Modifier.weight(1f))
                    Text("更多功能陆续开放", color = textHint, fontSize = 11.sp)
                }
            }
            if (modules.isEmpty()) {
                item {
                    Text(
                        if (!loaded) "加载中…" else "暂无模块",
                        color = SubText, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                        modifier = Modifier.fillMaxWidth().padding(18.dp),
                        textAlign = TextAlign.Center
                    )
                }
            } else {
                // 每行一张宽卡，或两张非宽卡各占一半
                val rows = moduleGridRows(modules)
                // Each row holds either one module or two non-wide modules, and is laid out as a
                // single lazy item.
                items(rows.size) { i ->
                    // A module opens its app (or, when that is not installed, its download address)
                    // or else its route inside the app.
                    with(PlanetItemContent(rows, ctx, onOpen)) { Content(i) }
                }
            }
            item { Spacer(Modifier.height(24.dp)) }
            // ── 底部留白 ──
            item {
                // A Spacer has no size of its own, so its height comes only from the navigation bar
                // inset.
                Spacer(modifier = Modifier.windowInsetsPadding(WindowInsets.navigationBars))
                // Fixed 80dp of extra blank space at the end of the list.
                Spacer(modifier = Modifier.height(80.dp))
            }
        }
        // 客服小胶囊（右下角，常驻显示，不随滚动消失）
        Row(
            modifier = Modifier.align(Alignment.BottomEnd)
                .padding(end = 16.dp, bottom = 20.dp)
                .clip(RoundedCornerShape(18.dp))
                .background(brandBlue.copy(alpha = 0.86f))
                .border(1.dp, Color.White.copy(alpha = 0.5f), RoundedCornerShape(18.dp))
                .clickable { onOpenSupport() }
                .padding(horizontal = 12.dp, vertical = 7.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text("💬", fontSize = 13.sp)
            Spacer(Modifier.width(5.dp))
            Text("客服", color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Medium)
        }
    }
}

// 大 banner：后台有 key=banner 且 action 为网址的模块时走远端图；
// 否则用 App 自带插画 planet_banner 兜底。
@Composable
private fun BannerCard() {
    // The banner module must be enabled, have key "banner", and have an action starting with
    // "http". That prefix also covers https. The first match wins.
    val bc = PlanetStore.modules.firstOrNull { it.enabled && it.action.startsWith("http") && it.key == "banner" }
    val bannerUrl = bc?.action
    Box(Modifier.fillMaxWidth().aspectRatio(2.35f).clip(RoundedCornerShape(16.dp))
        .border(2.dp, Color.White.copy(alpha = 0.6f), RoundedCornerShape(16.dp))
        .background(Brush.linearGradient(listOf(Color(0xFF12358F), Color(0xFF2B7BE0), Color(0xFF56C3F0)))),
        contentAlignment = Alignment.TopStart) {
        // banner 静态，没有点击跳转
        if (bannerUrl != null) {
            // If mediaUrl gives null, the raw action is used as the image URL.
            NetImage(url = Api.mediaUrl(bannerUrl) ?: bannerUrl, cornerRadius = 14.dp,
                modifier = Modifier.fillMaxSize())
            // 轮播圆点指示：第一个亮、其余半透明
            Row(modifier = Modifier.align(Alignment.BottomCenter).padding(bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                // The three dots are fixed and never change. The first one is a 12×4 dp pill, the
                // other two are 4 dp dots.
                Box(Modifier.size(12.dp, 4.dp).clip(CircleShape).background(Color.White))
                Box(Modifier.size(4.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.5f)))
                Box(Modifier.size(4.dp).clip(CircleShape).background(Color.White.copy(alpha = 0.5f)))
            }
        } else {
            // 自带兜底插画铺满
            Image(painterResource(R.drawable.planet_banner), contentDescription = "YES LIFE",
                modifier = Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
        }
    }
}

/** 模块点击路由：circle 及 news/post → 快讯，live → 直播占位页，support → 客服，网址原样，其余进占位页。*/
private fun routeOf(m: PlanetModule): String = when {
    // Key checks come before the action, so circle and live ignore whatever action the backend
    // sets.
    m.key == "circle" -> "news"
    m.key == "live" -> "placeholder/live"
    else -> when (m.action) {
        "support" -> "support"
        "news", "post" -> "news"
        "toast" -> "placeholder/${m.key}"
        else -> if (m.action.startsWith("http")) m.action else "placeholder/${m.key}"
    }
}

/**
 * For example, 12345 gives "1.2万" and 9999 gives "9,999". Both formats use the default locale.
 */
private fun fmtCount(n: Int): String = if (n >= 10000) String.format("%.1f万", n / 10000f) else String.format("%,d", n)

/** 品牌标题：椰数 ⭐ 生活 */
@Composable private fun BrandTitle() {
    // ⭐ 放在两字之间、靠上
    val baseStyle = TextStyle(color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text("椰数", style = baseStyle)
        // The box is taller than the 28sp text, and the row centres it vertically. This lifts the
        // ⭐ above the text midline.
        Box(Modifier.width(26.dp).height(40.dp), contentAlignment = Alignment.TopStart) {
            Text("⭐", modifier = Modifier.align(Alignment.TopCenter), fontSize = 15.sp)
        }
        Text("生活", style = baseStyle)
    }
}

/** 统计小项：emoji + 数值 + 标签 */
@Composable private fun Stat(emoji: String, value: String, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(emoji, fontSize = 14.sp)
        Spacer(Modifier.width(5.dp))
        Text(value, color = Color.White, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.width(4.dp))
        Text(label, color = Color.White.copy(alpha = 0.82f), fontSize = 11.sp)
    }
}

/** 按条目顺序逐行成图：宽模块独占一行，
 *  非宽模块与紧随的非宽模块配成两列，落单的独占一行。*/
private fun moduleGridRows(modules: List<PlanetModule>): List<List<PlanetModule>> {
    val rows = mutableListOf<List<PlanetModule>>()
    var i = 0
    // Order is kept and only adjacent non-wide modules are paired. For example, [circle, life,
    // live, drama, time] gives [circle], [life], [live, drama], [time]. An empty list gives no
    // rows.
    while (i < modules.size) {
        val m = modules[i]
        // Wide cards ("contact", "support" and "life") always take a row of their own.
        if (moduleCardWide(m.key)) {
            rows.add(listOf(m)); i++
        } else {
            // A non-wide module followed by a wide one is left alone on its row. It is never
            // paired with a later module.
            val next = if (i + 1 < modules.size && !moduleCardWide(modules[i + 1].key)) modules[i + 1] else null
            if (next != null) { rows.add(listOf(m, next)); i += 2 }
            else { rows.add(listOf(m)); i++ }
        }
    }
    return rows
}

/** 模块卡片主图宽高比，也决定是否按宽卡整行排。*/
private fun moduleCardAspect(key: String): Float = when (key) {
    "contact", "support" -> 4.0612245f  // 客服卡
    "life" -> 3.2096775f
    else -> 1.5441177f   // 其余（circle/live/drama 等）
}

/** 该卡是否按"宽卡"整行排（宽高比 > 2）。*/
private fun moduleCardWide(key: String): Boolean = moduleCardAspect(key) > 2f

/** 图片模块卡：按压缩放，无点击涟漪；没有主图时退回 ModuleCard。*/
@Composable private fun ModuleImageCard(m: PlanetModule, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val res = moduleCardImageFor(m.key)
    // Cards without an image have no aspect ratio to size them, so they get a fixed 120 dp height.
    if (res == null) { ModuleCard(m, wide = false, modifier = modifier.height(120.dp), onClick = onClick); return }
    // The same interaction source feeds the clickable and the press state. Without it the scale
    // would never see the press.
    val src = remember { MutableInteractionSource() }
    // 点击缩放走 graphicsLayer
    val pressed by src.collectIsPressedAsState()
    // Pressing shrinks the card to 96%. graphicsLayer scales only the drawing, so the row layout
    // does not move.
    val scale by animateFloatAsState(if (pressed) 0.96f else 1f, label = "cardScale")
    Image(painterResource(res), contentDescription = m.name,
        modifier = modifier
            .graphicsLayer { scaleX = scale; scaleY = scale }
            .aspectRatio(moduleCardAspect(m.key))   // 卡片按主图比例
            .clip(RoundedCornerShape(18.dp))
            .clickable(interactionSource = src, indication = null, onClick = onClick),
        contentScale = ContentScale.Crop)
}

/** 无图模块卡：图标 + 名称，wide 时带描述。*/
@Composable private fun ModuleCard(m: PlanetModule, wide: Boolean, modifier: Modifier = Modifier, onClick: () -> Unit) {
    val src = remember { MutableInteractionSource() }
    val pressed by src.collectIsPressedAsState()
    val scale by animateFloatAsState(if (pressed) 0.96f else 1f, label = "cardScale")
    // badgeOf always returns null here, so the corner badge is never drawn.
    val badge = badgeOf(m)
    Box(modifier = modifier
        .graphicsLayer { scaleX = scale; scaleY = scale }
        .clip(RoundedCornerShape(18.dp))
        .background(bgCard)
        .border(1.dp, Color(0xFFE8EEFB), RoundedCornerShape(18.dp))
        .clickable(interactionSource = src, indication = null, onClick = onClick)
        .padding(start = 10.dp, end = 10.dp, top = if (wide) 22.dp else 16.dp, bottom = if (wide) 22.dp else 16.dp),
        contentAlignment = Alignment.TopStart) {
        // 右上角角标
        if (badge != null) {
            Text(badge, modifier = Modifier.align(Alignment.TopEnd).padding(top = 8.dp, end = 8.dp)
                .clip(RoundedCornerShape(6.dp)).background(bgBrandTint)
                .padding(horizontal = 5.dp, vertical = 1.5.dp),
                color = IconBlue, fontSize = 9.sp)
        }
        Column(modifier = Modifier.fillMaxWidth(),
            horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Center) {
            // 图标方块
            Box(modifier = Modifier.size(if (wide) 56.dp else 40.dp)
                .clip(RoundedCornerShape(if (wide) 17.dp else 12.dp))
                .background(Brush.linearGradient(listOf(bgBrandTint, Color(0xFFD6E5FF))))
                .border(1.dp, IconBlue.copy(alpha = 0.25f), RoundedCornerShape(if (wide) 17.dp else 12.dp)),
                contentAlignment = Alignment.Center) {
                // The icon is roughly half of its square: 21 of 40 dp, or 27 of 56 dp when wide.
                ModuleIcon(m.key, size = if (wide) 27.dp else 21.dp)
            }
            Spacer(Modifier.height(if (wide) 12.dp else 8.dp))
            Text(m.name, color = textPrimary, fontSize = if (wide) 16.sp else 13.sp,
                fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // 大卡加描述副标题
            if (wide) {
                Spacer(Modifier.height(4.dp))
                // Keys other than circle and live all get the generic "进入" subtitle.
                val desc = when {
                    m.key == "circle" -> "快讯 · 圈子"
                    m.key == "live" -> "看直播"
                    else -> "进入"
                }
                Text(desc, color = textHint, fontSize = 11.sp)
            }
        }
    }
}

/** 角标：暂无数据来源，恒为 null。*/
private fun badgeOf(m: PlanetModule): String? = null

/** 模块图标：按 key 用自带图标，没有再退 emoji。*/
@Composable private fun ModuleIcon(key: String, size: Dp) {
    // Keys without a bundled icon fall through to the emoji below.
    val res = when (key) {
        "life" -> R.drawable.ic_video_label_filled    // 全透明卡走图片，这里不会用到（防御）
        "live" -> R.drawable.ic_live_tv_filled          // 直播→直播电视
        "circle" -> R.drawable.ic_chat_bubble_outline_filled
        "drama" -> R.drawable.ic_video_call_filled
        "time" -> R.drawable.ic_access_time_filled
        else -> null
    }
    if (res != null) {
        Icon(painterResource(res), null, modifier = Modifier.size(size), tint = IconBlue)
        return
    }
    // The emoji is sized to 80% of the icon size. For example, 21 dp gives 16.8 sp.
    Text(moduleEmojiFor(key), fontSize = (size.value * 0.8f).sp)
}

/** 模块卡片主图；返回 null 时走 ModuleCard */
private fun moduleCardImageFor(key: String): Int? = when (key) {
    "live" -> R.drawable.planet_mod_live
    "time" -> R.drawable.planet_mod_time
    "drama" -> R.drawable.planet_mod_drama
    "life" -> R.drawable.planet_mod_life
    "circle" -> R.drawable.planet_mod_circle
    "contact", "support" -> R.drawable.planet_mod_contact   // 客服
    else -> null
}

/** 一行模块卡；外部 App 模块点击直接启动，未安装时打开下载地址。 */
private class PlanetItemContent(
    private val items: List<List<PlanetModule>>,
    private val context: Context,
    private val onOpen: (String, String) -> Unit,
) {
    @Composable
    fun LazyItemScope.Content(index: Int) {
            val rowModules = items[index]
            val onClick: (PlanetModule) -> Unit = { module ->
                val pkg = module.pkg.ifBlank {
                    EXTERNAL_APP_PKG[module.key].orEmpty()
                }
                if (pkg.isNotBlank()) {
                    // A null result means the app was launched. The not-installed result opens
                    // module.url when one is set; any other message is shown as a toast.
                    when (val res = launchExternalApp(context, pkg)) {
                        null -> Unit
                        "暂未安装" -> {
                            if (module.url.isNotBlank()) {
                                openDownloadUrl(context, module.url)
                            } else {
                                showToast(context, res)
                            }
                        }
                        else -> showToast(context, res)
                    }
                } else {
                    // Only modules with no package at all navigate inside the app.
                    onOpen(module.name, routeOf(module))
                }
            }
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 16.dp, vertical = 5.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                rowModules.forEach { module ->
                    ModuleImageCard(
                        m = module,
                        modifier = Modifier.weight(1f),
                        onClick = { onClick(module) },
                    )
                }
                // A lone card that is not wide gets a spacer of equal weight, so it keeps about
                // half the row width instead of stretching.
                if (rowModules.size == 1 &&
                    !moduleCardWide(rowModules[0].key)
                ) {
                    Spacer(Modifier.weight(1f))
                }
            }
        }
    }
