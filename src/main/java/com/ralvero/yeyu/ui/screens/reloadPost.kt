/*
 * Stores a fetched post and raises the not-found flag when the fetch returned null.
 */
package com.ralvero.yeyu.ui.screens

import androidx.compose.runtime.MutableState

import com.ralvero.yeyu.data.Post

fun reloadPost(fetched: Post?, notFound: MutableState<Boolean>, post: MutableState<Post?>) {
                if (fetched == null) {
                    notFound.value = true
                }
    // A null fetch still clears the post; this code only sets notFound to true and never clears
    // it.
    post.value = fetched
            }
