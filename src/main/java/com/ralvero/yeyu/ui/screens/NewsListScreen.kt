/*
 * Renders a news feed screen that filters shared posts by category chip and live search text, then
 * shows each post as a card whose layout depends on its media. NewsListScreen keeps the selected
 * category and query as local state and runs filterPosts over PlanetStore.posts on every
 * recomposition, so the list is never cached. Paging, refresh and the initial load go through
 * PlanetStore and Api; the screen only reacts to PlanetStore.postsCursor and the callbacks.
 * NewsCard chooses one of six layouts and appends a shared footer of badges, author, relative time
 * and counters, using agoText, TextTitle and VideoCover.
 */
package com.ralvero.yeyu.ui.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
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
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.ralvero.yeyu.R
import com.ralvero.yeyu.data.Api
import com.ralvero.yeyu.data.PlanetStore
import com.ralvero.yeyu.data.Post
import com.ralvero.yeyu.ui.components.AspectImage
import com.ralvero.yeyu.ui.components.NetImage
import com.ralvero.yeyu.ui.components.showToast
import com.ralvero.yeyu.ui.theme.bgBrandTint
import com.ralvero.yeyu.ui.theme.bgCard
import com.ralvero.yeyu.ui.theme.bgLight
import com.ralvero.yeyu.ui.theme.brandBlue
import com.ralvero.yeyu.ui.theme.cardGray
import com.ralvero.yeyu.ui.theme.textHint
import com.ralvero.yeyu.ui.theme.textPrimary
import com.ralvero.yeyu.ui.theme.textSecondary
import java.time.Duration
import java.time.LocalDateTime
import java.time.format.DateTimeFormatter

/**
 * The header gradient runs from HeadDeep at the top to HeadLight, and HeadDeep is reused for the
 * selected chip text and the refresh icon tint.
 */
private val HeadDeep = Color(0xFF1F4BC4); private val HeadLight = Color(0xFF5AA6F8)
private val HotOrange = Color(0xFFF97316)
/**
 * INSET serves both as the vertical gap between list rows and as each card's horizontal margin, so
 * changing it moves both spacings together.
 */
private val INSET = 10.dp
/**
 * The pattern is exactly 19 characters long, which is why agoText cuts its input to 19 characters
 * before parsing.
 */
private val DT_FMT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss")
/**
 * The order here is the order of the chips, and each string must match a branch in filterPosts and
 * the literal checks in NewsListScreen, or selecting it will silently filter nothing.
 */
private val CATEGORIES = listOf("全部", "热门", "图文", "视频")

/**
 * Turns a timestamp string into a short relative label. A 'T' separator is swapped for a space,
 * and anything past 19 characters, such as fractional seconds or a zone suffix, is dropped. Text
 * that still does not parse falls back to its first 10 characters.
 */
private fun agoText(s: String): String {
    val d = runCatching { LocalDateTime.parse(s.replace('T', ' ').take(19), DT_FMT) }.getOrNull() ?: return s.take(10)
    // Minutes are truncated, and a timestamp in the future gives a negative count, which lands in
    // the first branch.
    val m = Duration.between(d, LocalDateTime.now()).toMinutes()
    return when {
        m < 1 -> "刚刚"
        m < 60 -> "${m}分钟前"
        // Integer division rounds down, so 90 minutes reads as "1小时前" and 1439 minutes as "23小时前".
        m < 60 * 24 -> "${m / 60}小时前"
        // Any age from 1440 to 2879 minutes is shown as yesterday. From 2880 minutes on, only
        // month and day are shown, zero-padded, without the year.
        m < 60 * 48 -> "昨天"
        else -> String.format("%02d-%02d", d.monthValue, d.dayOfMonth)
    }
}

/**
 * A post counts as a video if any of its media entries has type "video", even when it also carries
 * images.
 */
private fun Post.isVideo() = media.any { it.type == "video" }

/**
 * The category filter is applied first, then the text filter. An unknown category leaves the list
 * unfiltered, just like "全部". "图文" keeps every post that is not a video, including posts with no
 * media at all.
 */
fun filterPosts(list: List<Post>, cat: String, query: String = ""): List<Post> {
    var out = list
    when (cat) {
        "热门" -> out = out.filter { it.hot }
        "视频" -> out = out.filter { it.isVideo() }
        "图文" -> out = out.filter { !it.isVideo() }
        // "全部": 展示全部
    }
    // A query that is blank after trimming applies no text filter. A non-empty one must appear,
    // ignoring case, in either the title or the content.
    val q = query.trim()
    if (q.isNotEmpty()) {
        out = out.filter { it.title.contains(q, true) || it.content.contains(q, true) }
    }
    return out
}

@Composable
fun NewsListScreen(onBack: () -> Unit, onOpenPost: (Long) -> Unit) {
    val ctx = LocalContext.current
    var loaded by remember { mutableStateOf(false) }
    var cat by remember { mutableStateOf("全部") }
    var query by remember { mutableStateOf("") }
    // Keyed on Unit, this runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { Api.run({ loaded = true }, {}) }

    // Recomputed on every recomposition from the store's current posts, so typing or switching
    // chips re-filters the full list.
    val list = filterPosts(PlanetStore.posts, cat, query)

    Column(Modifier.fillMaxSize().background(bgLight)) {
        Column(
            Modifier.fillMaxWidth().background(Brush.verticalGradient(listOf(HeadDeep, HeadLight))).windowInsetsPadding(WindowInsets.statusBars)
        ) {
            // 顶栏: 返回 + 标题 + 副标题
            Row(Modifier.fillMaxWidth().padding(start = 8.dp, top = 4.dp, end = 16.dp, bottom = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.size(36.dp).clip(CircleShape).clickable { onBack() }, contentAlignment = Alignment.Center) {
                    Icon(painterResource(R.drawable.ic_arrow_back_filled), contentDescription = "返回", tint = Color.White)
                }
                Text("快讯", color = Color.White, fontSize = 21.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.width(8.dp))
                Text("椰数圈子 · 新鲜事早知道", color = Color.White.copy(alpha = .8f), fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
            }
            // 实时搜索栏（标题/正文）+ 刷新
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp)
                    .clip(RoundedCornerShape(20.dp)).background(Color.White.copy(alpha = .97f))
                    .padding(start = 12.dp, end = 4.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(painterResource(R.drawable.ic_search_filled), contentDescription = null, tint = textHint, modifier = Modifier.size(16.dp))
                Spacer(Modifier.width(7.dp))
                // An edit that would exceed 30 characters is rejected whole. A paste that is too
                // long leaves the previous text unchanged rather than being cut to fit.
                BasicTextField(
                    value = query, onValueChange = { if (it.length <= 30) query = it },
                    singleLine = true, textStyle = TextStyle(color = textPrimary, fontSize = 13.sp),
                    modifier = Modifier.weight(1f).padding(vertical = 9.dp),
                    decorationBox = { inner ->
                        Box(contentAlignment = Alignment.CenterStart) {
                            // The hint is drawn before inner() so the editable text and caret
                            // render above it. It disappears as soon as the query has any
                            // character.
                            if (query.isEmpty()) {
                                Text("搜索快讯", color = textHint, fontSize = 13.sp)
                            }
                            inner()
                        }
                    }
                )
                // The clear control exists only while there is text, and clearing the query also
                // re-enables paging and the featured card.
                if (query.isNotEmpty()) {
                    Text("✕", color = textHint, fontSize = 12.sp,
                        modifier = Modifier.clickable { query = "" }.padding(horizontal = 6.dp))
                }
                // 分隔线
                Box(Modifier.size(1.dp, 16.dp).background(Color(0xFFE5E7EB)))
                Box(
                    Modifier.size(34.dp).clip(CircleShape).clickable {
                        // The callback gets an optional message, and a null message shows the
                        // default refreshed toast.
                        PlanetStore.refreshPosts { showToast(ctx, it ?: "已刷新") }
                    },
                    contentAlignment = Alignment.Center
                ) {
                    Icon(painterResource(R.drawable.ic_refresh_filled), contentDescription = "刷新", tint = HeadDeep, modifier = Modifier.size(17.dp))
                }
            }
            // With horizontal scrolling, chips that do not fit the screen width stay reachable
            // instead of being squeezed.
            Row(
                Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).padding(horizontal = 16.dp, vertical = 10.dp),
                verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                CATEGORIES.forEach { c ->
                    val sel = c == cat
                    Text(c,
                        color = if (sel) HeadDeep else Color.White, fontSize = 13.sp,
                        fontWeight = if (sel) FontWeight.SemiBold else FontWeight.Normal,
                        modifier = Modifier.clip(RoundedCornerShape(16.dp))
                            .background(if (sel) Color.White else Color.White.copy(alpha = .18f))
                            .clickable { cat = c }
                            .padding(horizontal = 14.dp, vertical = 5.dp)
                    )
                }
            }
        }
        // A 12dp strip with rounded top corners sits between the gradient header and the list.
        Box(Modifier.fillMaxWidth().height(12.dp).background(bgLight, RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp)))

        LazyColumn(
            modifier = Modifier.fillMaxSize().windowInsetsPadding(WindowInsets.navigationBars),
            contentPadding = PaddingValues(start = 0.dp, top = 4.dp, end = 0.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(INSET)
        ) {
            // The empty placeholder can still be followed by the load-more row, so an empty first
            // page keeps asking for more.
            if (list.isEmpty()) {
                item(key = "empty") { Text("暂无内容", color = textHint) }
            }
            // Keys are built from post ids, and LazyColumn requires unique keys, so the list must
            // not contain the same id twice. Only the first row is featured, and only when the
            // category is "全部" and the query is blank.
            itemsIndexed(list, key = { _, p -> "p-${p.id}" }) { index, item ->
                NewsCard(item, featured = index == 0 && cat == "全部" && query.isBlank(), onClick = { onOpenPost(item.id) })
            }
            // Paging is offered only while the store has a cursor, the query is blank and the
            // category is not "热门". Because the effect is keyed on the cursor, it fires again each
            // time a page moves the cursor while this row stays composed. When paging is off, the
            // end marker appears only if some post is shown.
            if (PlanetStore.postsCursor != null && query.isBlank() && cat != "热门") {
                // Reaching this row asks the store for the page after the cursor.
                item(key = "load-more") { LaunchedEffect(PlanetStore.postsCursor) { PlanetStore.loadMorePosts() }; Text("加载中", color = textHint) }
            } else if (list.isNotEmpty()) {
                item(key = "end") { Text("没有更多了", color = textHint) }
            }
        }
    }
}

/**
 * Chooses one layout in priority order: featured, then video, then no images, then one image, then
 * two or three, then four or more. Video entries are left out of imgs, so a video post's cover is
 * its first non-video media item. Every layout ends in the same footer row.
 */
@Composable
fun NewsCard(post: Post, featured: Boolean, onClick: () -> Unit) {
    val imgs = post.media.filter { it.type != "video" }.map { it.url }
    val video = post.media.firstOrNull { it.type == "video" }
    Column(
        Modifier.fillMaxWidth().padding(horizontal = INSET).clip(RoundedCornerShape(14.dp))
            .background(bgCard).clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 13.dp)
    ) {
        when {
            // 重点: 大图 + 标题 + 摘要
            featured -> {
                if (video != null) {
                    TextTitle(post.title)
                    Spacer(Modifier.height(8.dp))
                    VideoCover(imgs.firstOrNull())
                    Spacer(Modifier.height(8.dp))
                } else if (imgs.isNotEmpty()) {
                    // Whenever Api.mediaUrl returns null, the stored url is used as is; every
                    // image on this card follows this rule.
                    val url = Api.mediaUrl(imgs[0]) ?: imgs[0]
                    AspectImage(url, modifier = Modifier.fillMaxWidth(), cornerRadius = 10.dp)
                    Spacer(Modifier.height(10.dp))
                }
                // A blank title falls back to the first 30 chars of the summary, so a featured
                // card still has a heading; a video's title already stands above its cover.
                if (video == null) { TextTitle(post.title.ifBlank { post.summary.take(30) }); Spacer(Modifier.height(6.dp)) }
                // A blank summary becomes a single space so the text still takes one line of
                // height and the card keeps its shape.
                Text(post.summary.ifBlank { " " }, color = textSecondary, fontSize = 13.sp, lineHeight = 21.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
            }
            // 视频: 标题在封面之上
            video != null -> {
                TextTitle(post.title)
                Spacer(Modifier.height(8.dp))
                VideoCover(imgs.firstOrNull())
                Spacer(Modifier.height(8.dp))
                Text(post.summary.ifBlank { " " }, color = textSecondary, fontSize = 13.sp, lineHeight = 20.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            // 纯文字快讯: 竖线装饰
            imgs.isEmpty() -> {
                Row(verticalAlignment = Alignment.Top) {
                    // The bar is shorter when the title is blank, because TextTitle then emits
                    // nothing and only the summary sits beside it.
                    Box(Modifier.width(3.dp).height(if (post.title.isBlank()) 50.dp else 64.dp).clip(CircleShape).background(brandBlue))
                    Spacer(Modifier.width(10.dp))
                    Column(Modifier.weight(1f)) {
                        TextTitle(post.title)
                        Spacer(Modifier.height(6.dp))
                        Text(post.summary.ifBlank { " " }, color = textSecondary, fontSize = 13.sp, lineHeight = 21.sp, maxLines = 3, overflow = TextOverflow.Ellipsis)
                    }
                }
            }
            // 单图: 右缩略图
            imgs.size == 1 -> {
                Row(verticalAlignment = Alignment.Top) {
                    Column(Modifier.weight(1f)) {
                        TextTitle(post.title)
                        Spacer(Modifier.height(6.dp))
                        Text(post.summary.ifBlank { " " }, color = textSecondary, fontSize = 13.sp, lineHeight = 20.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                    }
                    Spacer(Modifier.width(12.dp))
                    // The thumbnail has a fixed 4:3 size (108 by 81dp), so the text column on the
                    // left takes the remaining width.
                    Box(Modifier.size(108.dp, 81.dp).clip(RoundedCornerShape(8.dp)).background(cardGray)) {
                        // maxSize matches the 108dp box width.
                        NetImage(Api.mediaUrl(imgs[0]) ?: imgs[0], Modifier.fillMaxSize(), cornerRadius = 8.dp, maxSize = 108.dp)
                    }
                }
            }
            // 二至三图: 标题 + 一行方图
            imgs.size <= 3 -> {
                TextTitle(post.title); Spacer(Modifier.height(8.dp))
                Row(horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                    imgs.forEach { u ->
                        Box(Modifier.weight(1f).aspectRatio(1f).clip(RoundedCornerShape(8.dp)).background(cardGray)) {
                            NetImage(Api.mediaUrl(u) ?: u, Modifier.fillMaxSize(), cornerRadius = 8.dp)
                        }
                    }
                }
                Spacer(Modifier.height(6.dp))
                Text(post.summary.ifBlank { " " }, color = textSecondary, fontSize = 13.sp, lineHeight = 20.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            }
            // 四图+: 标题 + 3列网格
            else -> {
                TextTitle(post.title); Spacer(Modifier.height(6.dp))
                Text(post.summary.ifBlank { " " }, color = textSecondary, fontSize = 13.sp, lineHeight = 20.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                Spacer(Modifier.height(8.dp))
                // At most nine images are shown, in rows of three. For example, 11 images leave 9,
                // giving three full rows, and 5 images give rows of 3 and 2.
                imgs.take(9).chunked(3).forEach { row ->
                    Row(Modifier.fillMaxWidth().padding(bottom = 4.dp), horizontalArrangement = Arrangement.spacedBy(4.dp), verticalAlignment = Alignment.Top) {
                        row.forEach { u ->
                            Box(Modifier.weight(1f).aspectRatio(1f).clip(RoundedCornerShape(8.dp)).background(cardGray)) {
                                NetImage(Api.mediaUrl(u) ?: u, Modifier.fillMaxSize(), cornerRadius = 8.dp)
                            }
                        }
                        // A short last row is padded with weighted spacers so its cells keep
                        // one-third width. A row of 2 gets one spacer.
                        repeat(3 - row.size) { Spacer(Modifier.weight(1f)) }
                    }
                }
            }
        }
        Spacer(Modifier.height(10.dp))
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The hot badge comes first, then the video badge, and each brings its own trailing
            // 6dp gap only when shown.
            if (post.hot) {
                Box(Modifier.clip(RoundedCornerShape(4.dp)).background(Color(0xFFFFF1E5)).padding(horizontal = 5.dp, vertical = 1.5.dp)) {
                    Text("热", color = HotOrange, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.width(6.dp))
            }
            if (post.isVideo()) {
                Box(Modifier.clip(RoundedCornerShape(4.dp)).background(bgBrandTint).padding(horizontal = 5.dp, vertical = 1.5.dp)) {
                    Text("视频", color = brandBlue, fontSize = 10.sp, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.width(6.dp))
            }
            // When the post has no author, a fixed name is shown. The line takes the leftover
            // width and is cut with an ellipsis, so the counters on the right are never pushed
            // off.
            Text("${post.author?.displayName ?: "椰数"} · ${agoText(post.publishedAt)}",
                color = textHint, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f))
            Spacer(Modifier.width(8.dp))
            Text(
                buildAnnotatedString {
                    // Only the like part changes colour, turning brandBlue when the post is liked.
                    // The comment count always uses the hint colour.
                    withStyle(SpanStyle(color = if (post.liked) brandBlue else textHint)) { append("♡ ${post.likeCount}") }
                    append("  ")
                    append("💬 ${post.commentCount}")
                },
                color = textHint, fontSize = 11.sp
            )
        }
    }
}

/**
 * A blank title emits nothing at all, although the Spacer that callers place after it still takes
 * its space.
 */
@Composable private fun TextTitle(s: String) {
    if (s.isBlank()) return
    Text(s, color = textPrimary, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, lineHeight = 23.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
}
/**
 * The cover always keeps a 16:9 frame with a dark gradient and a centred play mark, so a video
 * with no image still looks like a video.
 */
@Composable private fun VideoCover(url: String?) {
    Box(
        Modifier.fillMaxWidth().aspectRatio(16f / 9f).clip(RoundedCornerShape(10.dp))
            .background(Brush.linearGradient(listOf(Color(0xFF1E293B), Color(0xFF334155))))
    ) {
        url?.let {
            NetImage(Api.mediaUrl(it) ?: it, Modifier.fillMaxSize(), cornerRadius = 10.dp, " ")
            // The dimming layer is added only over a real image, which keeps the white play mark
            // readable.
            Box(Modifier.fillMaxSize().background(Color.Black.copy(alpha = .18f)))
        }
        Box(
            Modifier.align(Alignment.Center).size(46.dp).clip(CircleShape).background(Color.Black.copy(alpha = .45f))
                .border(1.5.dp, Color.White.copy(alpha = .9f), CircleShape),
            contentAlignment = Alignment.Center
        ) { Text("▶", color = Color.White, fontSize = 17.sp) }
        Box(
            Modifier.align(Alignment.BottomStart).padding(8.dp).clip(RoundedCornerShape(4.dp))
                .background(Color.Black.copy(alpha = .4f)).padding(horizontal = 5.dp, vertical = 1.dp)
        ) { Text("视频", color = Color.White, fontSize = 10.sp) }
    }
}
