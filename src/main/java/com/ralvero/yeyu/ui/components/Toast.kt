package com.ralvero.yeyu.ui.components

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.widget.Toast

/** 短提示；在工作线程调用时转到主线程显示。 */
fun showToast(context: Context, msg: String) {
    // Store callbacks may come on a worker thread; a toast is shown on the main thread.
    if (Looper.myLooper() == Looper.getMainLooper()) Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()
    else Handler(Looper.getMainLooper()).post { Toast.makeText(context, msg, Toast.LENGTH_SHORT).show() }
}

/** 同上，以 Context 为接收者的写法（JVM 名另取，免与上面的同签名冲突）。 */
@JvmName("showToastOn")
fun Context.showToast(msg: String) = showToast(this, msg)
