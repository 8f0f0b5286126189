package com.ralvero.yeyu.ui.components

import android.content.Context
import android.widget.Toast

/** 短提示。与其他 UI 调用一样须在主线程调用。 */
fun showToast(context: Context, msg: String) {
    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
}

/** 同上，以 Context 为接收者的写法（JVM 名另取，免与上面的同签名冲突）。 */
@JvmName("showToastOn")
fun Context.showToast(msg: String) = showToast(this, msg)
