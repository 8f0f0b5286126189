/*
 * Two placeholder screens for sections that have nothing to show yet, built from the same layout.
 * Each fills the screen with a shared pale background, shows a top bar, places a centered
 * illustration 40dp below it, and pins a primary button near the bottom. Both the top bar's back
 * action and the button call the single onBack, so the caller handles navigation in one place.
 */
package com.ralvero.yeyu.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.ralvero.yeyu.R
import com.ralvero.yeyu.ui.components.PrimaryButton
import com.ralvero.yeyu.ui.components.ScreenTopBar

@Composable
fun LiveListScreen(onBack: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(EmptyArtBg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        ScreenTopBar(title = "椰数直播", onBack = onBack)
        Spacer(modifier = Modifier.height(40.dp))

        // Width is 78% of the column and aspectRatio sets height to width divided by 0.975, so a
        // 360dp-wide screen gives an image about 280.8dp wide and 288dp tall.
        Image(
            painter = painterResource(id = R.drawable.empty_live),
            contentDescription = "暂无直播间",
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .fillMaxWidth(0.78f)
                .aspectRatio(0.975f),
            contentScale = ContentScale.FillWidth
        )

        // The weighted spacer takes whatever height is left, pushing the button box to the bottom.
        // If the content is taller than the screen, it shrinks to zero because the column does not
        // scroll.
        Spacer(modifier = Modifier.weight(1f))
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 40.dp, vertical = 60.dp),
            contentAlignment = Alignment.TopStart
        ) {
            PrimaryButton(text = "返回椰屿", onClick = onBack)
        }
    }
}

/**
 * Same layout as LiveListScreen, differing only in title, drawable and description, so layout
 * edits should be made in both.
 */
@Composable
fun DramaComingSoonScreen(onBack: () -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(EmptyArtBg),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        ScreenTopBar(title = "椰屿剧场", onBack = onBack)
        Spacer(modifier = Modifier.height(40.dp))

        Image(
            painter = painterResource(id = R.drawable.empty_drama),
            contentDescription = "功能开发中，敬请期待",
            modifier = Modifier
                .align(Alignment.CenterHorizontally)
                .fillMaxWidth(0.78f)
                .aspectRatio(0.975f),
            contentScale = ContentScale.FillWidth
        )

        Spacer(modifier = Modifier.weight(1f))
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 40.dp, vertical = 60.dp),
            contentAlignment = Alignment.TopStart
        ) {
            PrimaryButton(text = "返回椰屿", onClick = onBack)
        }
    }
}

/**
 * Private to this file and used as the background of both screens.
 */
private val EmptyArtBg = Color(0xFFF5F7FC)
