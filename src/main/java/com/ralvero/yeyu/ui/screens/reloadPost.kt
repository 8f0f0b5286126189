package com.ralvero.yeyu.ui.screens

import androidx.compose.runtime.MutableState

import com.ralvero.yeyu.data.Post

fun reloadPost(fetched: Post?, notFound: MutableState<Boolean>, post: MutableState<Post?>) {
                var post2 = fetched
                // A null fetch sets notFound and clears post; notFound is never reset here.
                if (post2 == null) {
                    notFound.value = true
                    post2 = null
                }
    post.value = post2
            }
