package com.ralvero.yeyu.ui

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.ViewGroup
import androidx.compose.ui.test.SemanticsNodeInteraction

/**
 * Test helper: the pixels of one node, drawn from the activity's Compose view onto a bitmap
 * (captureToImage waits for a frame that Robolectric never commits).
 */
fun drawNode(activity: Activity, node: SemanticsNodeInteraction): Bitmap {
    val r = node.fetchSemanticsNode().boundsInRoot
    val view = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0)
    val all = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
    return Bitmap.createBitmap(all, r.left.toInt(), r.top.toInt(), r.width.toInt(), r.height.toInt())
}
