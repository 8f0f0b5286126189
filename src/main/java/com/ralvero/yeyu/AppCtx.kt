package com.ralvero.yeyu

import android.content.Context

/** 全局 Context */
object AppCtx { @Volatile var ctx: Context? = null }
