/*
 * Provides QA hooks that act on the app's current Activity: they detect a debug build, pull a
 * queued command from a content provider, synthesize taps, fire Compose semantics actions, fill
 * text fields, trigger a local logout and dump the view and semantics trees as text. Lookups and
 * coordinate math run on the caller's thread. Anything that touches the UI is posted to the main
 * looper, and the method returns a status string at once, so that string reports what was queued,
 * not what happened. Node ids from dumpTree's "node#" lines are the ids clickSemantics and
 * setTextSemantics expect.
 */
package com.ralvero.yeyu

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties

/**
 * Holds no state, so every call works only from its arguments and the live view hierarchy.
 */
object DebugQa {

    /** 靠 debugqa provider 是否存在判定 release/debug。 */
    fun isDebugBuild(): Boolean {
        // Reflection supplies the application Context without a caller argument; a null result
        // returns false, and any Throwable from reflection or the lookup also gives false.
        return try {
            val ctx = Class.forName("android.app.ActivityThread")
                .getMethod("currentApplication")
                .invoke(null) as? Context ?: return false
            // True only when a provider with the authority "<package>.debugqa" resolves.
            ctx.packageManager.resolveContentProvider("${ctx.packageName}.debugqa", 0) != null
        } catch (e: Throwable) {
            false
        }
    }

    // ---------------- 队列读取 ----------------

    fun consume(app: Context): Boolean {
        // The same authority isDebugBuild probes, so nothing is consumed when that provider is
        // absent.
        val uri = Uri.parse("content://${app.packageName}.debugqa")
        var injected = false
        try {
            // No client means false is returned without calling the provider.
            val client = app.contentResolver.acquireContentProviderClient(uri) ?: return false
            try {
                // 结果从传入的 extras 里读取
                val b = Bundle()
                client.call("consumeQa", null, b)
                injected = b.getBoolean("injected", false)
            } finally {
                // Closing in finally releases the client even when call throws.
                client.close()
            }
        } catch (_: Exception) {
        }
        // Stays false if an Exception occurred before the key was read.
        return injected
    }

    // ---------------- 反射 + 合成动作 ----------------
    // 所有动作都 post 到主线程执行。
    // MotionEvent.obtain 的 downTime/eventTime 用 SystemClock.uptimeMillis()。

    fun tapView(act: Activity, idName: String, xFrac: Float, yFrac: Float): String {
        val root = act.window.decorView
        val v = findByResName(root, idName) ?: return "not-found:$idName"
        val loc = IntArray(2); v.getLocationOnScreen(loc)
        // Point is the view's screen origin plus a fraction of its size, e.g. left 100, width 200,
        // xFrac 0.5 gives px 200; it is fixed now, so a layout change before the runnable runs
        // shifts nothing.
        val px = loc[0] + v.width * xFrac
        val py = loc[1] + v.height * yFrac
        Handler(Looper.getMainLooper()).post {
            val t = SystemClock.uptimeMillis()
            val down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, px, py, 0)
            // Both events share downTime t; the up's eventTime is 50 ms later but it is dispatched
            // immediately after the down.
            val up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, px, py, 0)
            act.window.decorView.dispatchTouchEvent(down)
            act.window.decorView.dispatchTouchEvent(up)
            down.recycle(); up.recycle()
        }
        // Reports the computed point, not whether any view consumed the touch.
        return "tap:${v.javaClass.simpleName}@${px.toInt()},${py.toInt()}"
    }

    private fun findByResName(v: View, name: String): View? {
        val idName = name.substringAfter('/')
        // "pkg/name" looks up name in pkg, while a bare "name" uses the view's own package;
        // getIdentifier runs again at every visited node, and a 0 result means no node can match.
        val resId = v.resources.getIdentifier(idName, "id", if (name.contains('/')) name.substringBefore('/') else v.context.packageName)
        if (resId != 0 && v.id == resId) return v
        if (v is ViewGroup) {
            // Depth-first pre-order, so the first matching view wins.
            for (i in 0 until v.childCount) {
                val r = findByResName(v.getChildAt(i), name)
                if (r != null) return r
            }
        }
        return null
    }

    /** 绝对坐标点击。holdMs 给了就按住对应时长，超过 200ms 时按下后先 sleep 再抬起。 */
    fun tapPoint(root: View, x: Float, y: Float, holdMs: Long? = null): String {
        Handler(Looper.getMainLooper()).post {
            val t = SystemClock.uptimeMillis()
            val hold = holdMs ?: 60L
            val down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0)
            val up = MotionEvent.obtain(t, t + hold, MotionEvent.ACTION_UP, x, y, 0)
            root.dispatchTouchEvent(down)
            // The sleep runs inside the posted runnable, so the main thread is held for hold ms;
            // holds of 200 ms or less send both events back to back.
            if (hold > 200) Thread.sleep(hold)
            root.dispatchTouchEvent(up)
            down.recycle(); up.recycle()
        }
        // Returns before the runnable has run.
        return "tap@$x,$y,${holdMs ?: 60L}"
    }

    /** 一次抓全：act 名 + intent + Compose semantics 树（带 click + text）+ view 树。 */
    fun dumpTree(act: Activity): String {
        return try {
            val sb = StringBuilder()
            sb.append("act=${act.javaClass.simpleName} intent=${act.intent?.dataString ?: "-"}\n")
            val root = unmergedRoot(act)
            // "no-compose-semantics" gets no newline, so "---view---" follows on the same line.
            if (root != null) walkNode(sb, root, 0) else sb.append("no-compose-semantics")
            sb.append("---view---\n")
            // The classic view tree is always appended, with or without Compose.
            walkView(sb, act.window.decorView, 0)
            sb.toString()
        } catch (t: Throwable) { "dump-error:${t}" }
    }

    private fun walkNode(sb: StringBuilder, n: androidx.compose.ui.semantics.SemanticsNode, depth: Int) {
        val bd = n.boundsInWindow
        sb.append("  ".repeat(depth))
        sb.append("node#${n.id}")
        // Window-space bounds truncated to Int, unlike walkView's screen coordinates.
        sb.append(" [${bd.left.toInt()},${bd.top.toInt()} ${bd.right.toInt()},${bd.bottom.toInt()}]")
        val cfg = n.config
        var text: String? = null
        var desc: String? = null
        // get throws when the property is absent, leaving null; several text entries are joined
        // with "|".
        try { text = cfg.get(SemanticsProperties.Text).joinToString("|") { it.text } } catch (_: Throwable) {}
        try { desc = cfg.get(SemanticsProperties.ContentDescription).joinToString("|") } catch (_: Throwable) {}
        if (cfg.contains(SemanticsActions.OnClick)) { sb.append(" CLICK") }
        if (cfg.contains(SemanticsActions.OnLongClick)) { sb.append(" LONG") }
        // Text wins over content description; newlines become spaces so each node stays on one
        // line.
        if (!text.isNullOrBlank()) { sb.append(" \"${text.replace('\n', ' ')}\"") }
        else if (!desc.isNullOrBlank()) { sb.append(" desc=\"${desc.replace('\n', ' ')}\"") }
        sb.append('\n')
        // Unlike walkView, recursion here has no depth cap.
        n.children.forEach { walkNode(sb, it, depth + 1) }
    }

    private fun walkView(sb: StringBuilder, v: View, depth: Int) {
        val loc = IntArray(2); v.getLocationOnScreen(loc)
        val t = when (v) {
            is android.widget.TextView -> v.text?.toString() ?: ""
            else -> v.contentDescription?.toString() ?: ""
        }
        val clickable = try { v.isClickable } catch (_: Throwable) { false }
        sb.append("  ".repeat(depth))
        sb.append("${v.javaClass.simpleName} [${loc[0]},${loc[1]} ${loc[0] + v.width},${loc[1] + v.height}]")
        if (clickable) sb.append(" C")
        if (t.isNotEmpty()) sb.append(" \"${t.replace('\n', ' ')}\"")
        sb.append('\n')
        // Views at depth 12 are printed but their children are not visited.
        if (v is ViewGroup && depth < 12) {
            for (i in 0 until v.childCount) walkView(sb, v.getChildAt(i), depth + 1)
        }
    }

    private fun findComposeView(v: View): View? {
        // Matches by exact class name, so the first such view in pre-order is used and subclasses
        // are not matched.
        if (v.javaClass.name == "androidx.compose.ui.platform.AndroidComposeView") return v
        if (v is ViewGroup) for (i in 0 until v.childCount) {
            val r = findComposeView(v.getChildAt(i))
            if (r != null) return r
        }
        return null
    }

    /** 反射拿 AndroidComposeView.getSemanticsOwner().unmergedRootSemanticsNode（不走合并的语义树）。 */
    private fun unmergedRoot(act: Activity): androidx.compose.ui.semantics.SemanticsNode? {
        val acv = findComposeView(act.window.decorView) ?: return null
        return try {
            val owner = acv.javaClass.getMethod("getSemanticsOwner").invoke(acv)
            // Any reflection failure yields null, which callers report as "no-compose-semantics".
            val root = owner.javaClass.getMethod("getUnmergedRootSemanticsNode").invoke(owner)
            root as androidx.compose.ui.semantics.SemanticsNode
        } catch (t: Throwable) { null }
    }

    /** 按 Compose semantics id 触发 OnClick 回调——彻底绕开点坐标。 */
    fun clickSemantics(act: Activity, nodeId: Int): String {
        val root = unmergedRoot(act) ?: return "no-compose-semantics"
        var found: androidx.compose.ui.semantics.SemanticsNode? = null
        fun walk(n: androidx.compose.ui.semantics.SemanticsNode) {
            // Returning only stops this branch, so if ids repeated the last match in pre-order
            // would win.
            if (n.id == nodeId) { found = n; return }
            n.children.forEach { walk(it) }
        }
        walk(root)
        val n = found ?: return "node-not-found:$nodeId"
        // get throws for a node without OnClick; that becomes null and the "not-clickable" status.
        val action = try { n.config.get(SemanticsActions.OnClick) } catch (_: Throwable) { null }
            ?: return "not-clickable:$nodeId"
        Handler(Looper.getMainLooper()).post {
            // The callback's result and any exception are discarded.
            try { action.action?.invoke() } catch (_: Throwable) {}
        }
        return "sem-click:$nodeId"
    }

    /** 按 Compose semantics id 触发 SetText 回调——直接填字符串，不走 IME。 */
    fun setTextSemantics(act: Activity, nodeId: Int, text: String): String {
        val root = unmergedRoot(act) ?: return "no-compose-semantics"
        var found: androidx.compose.ui.semantics.SemanticsNode? = null
        fun walk(n: androidx.compose.ui.semantics.SemanticsNode) {
            if (n.id == nodeId) { found = n; return }
            n.children.forEach { walk(it) }
        }
        walk(root)
        val n = found ?: return "node-not-found:$nodeId"
        val action = try { n.config.get(SemanticsActions.SetText) } catch (_: Throwable) { null }
            ?: return "not-editable:$nodeId"
        Handler(Looper.getMainLooper()).post {
            try {
                // SetText's callback takes an AnnotatedString, so the plain string is wrapped.
                action.action?.invoke(androidx.compose.ui.text.AnnotatedString(text))
            } catch (_: Throwable) {}
        }
        return "sem-text:$nodeId=$text"
    }

    /** 找第一个有 SetText 的 semantics 节点并直接填文字——无需显式 id。返回该节点 id。 */
    fun setFirstText(act: Activity, text: String): String {
        val root = unmergedRoot(act) ?: return "no-compose-semantics"
        var found: androidx.compose.ui.semantics.SemanticsNode? = null
        fun walk(n: androidx.compose.ui.semantics.SemanticsNode) {
            // Stops once found is set, so the first editable node in pre-order wins.
            if (found != null) return
            try { if (n.config.get(SemanticsActions.SetText) != null) { found = n; return } } catch (_: Throwable) {}
            n.children.forEach { walk(it) }
        }
        walk(root)
        val n = found ?: return "no-editable"
        // found is only set when this same get succeeded, so it is read again without a try.
        val action = n.config.get(SemanticsActions.SetText)
        Handler(Looper.getMainLooper()).post {
            try {
                action.action?.invoke(androidx.compose.ui.text.AnnotatedString(text))
            } catch (_: Throwable) {}
        }
        return "first-text:${n.id}=$text"
    }

    /** 找第一个 EditText 并 setText；找不到时退回 setFirstText（Compose BasicTextField）。 */
    fun inputFirst(act: Activity, text: String): String {
        // 以 '+' 前缀表示追加；其它为 setText
        val root = act.window.decorView
        val et = findByClass(root, android.widget.EditText::class.java)
        if (et != null) {
            // "+abc" appends "abc", a lone "+" appends nothing, and "abc" replaces the content.
            val plus = text.startsWith("+")
            val payload = if (plus) text.substring(1) else text
            Handler(Looper.getMainLooper()).post {
                // Appending edits the Editable in place and leaves the cursor where it was.
                if (plus) et.text.append(payload)
                else setEditText(et, payload)
            }
            return if (plus) "editable-append:${et.id}=$payload" else "editable-set=$payload"
        }
        // fallback: compose semantics SetText（BasicTextField）
        return setFirstText(act, text)
    }

    private fun setEditText(et: android.widget.EditText, text: String) {
        // Length is read after setText, so the cursor lands at the end of the new text.
        et.setText(text); et.setSelection(et.text.length)
    }

    /** 在主线程清当前账号的本地数据并调 AppState.logoutLocal()。 */
    fun logoutLocal(act: Activity): String {
        Handler(Looper.getMainLooper()).post {
            try {
                // An id of 0 skips clearAccount, but logoutLocal still runs.
                val id = com.ralvero.yeyu.data.AccountStore.currentId.takeIf { it != 0L }
                if (id != null) com.ralvero.yeyu.data.Store.clearAccount(id)
                com.ralvero.yeyu.data.AppState.logoutLocal()
            } catch (_: Throwable) {}
        }
        return "logout-queued"
    }

    private fun <T : View> findByClass(v: View, cls: Class<T>): T? {
        // isInstance accepts subclasses, so any EditText subtype matches.
        if (cls.isInstance(v)) return cls.cast(v)
        if (v is ViewGroup) for (i in 0 until v.childCount) {
            val r = findByClass(v.getChildAt(i), cls); if (r != null) return r
        }
        return null
    }

    /** Window metrics bounds，可对照 dumpTree 里的坐标。 */
    fun windows(act: Activity): android.graphics.Rect {
        val wm = act.getSystemService(Context.WINDOW_SERVICE) as android.view.WindowManager
        // WindowManager.currentWindowMetrics exists from API level 30; bounds are in pixels.
        return wm.currentWindowMetrics.bounds
    }
}
