package com.ralvero.yeyu.ui.components

import android.graphics.Bitmap

/**
 * Holds a bitmap plus a flag telling callers whether it is complete.
 */
class Composed(val bmp: Bitmap, val complete: Boolean)
