/*
 * Replaces the held post with the fresh value, even when it is null.
 */
package com.ralvero.yeyu.ui.screens

import androidx.compose.runtime.MutableState

import com.ralvero.yeyu.data.Post

fun applyFreshPost(fresh: Post?, post: MutableState<Post?>) {
                post.value = fresh
            }
