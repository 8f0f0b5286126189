/*
 * Holds quick phrases as Compose state: a read-only system list, the personal (id, content) list
 * and the last load error. load, add and remove call ApiService inside Api.run and assign state
 * only within its ui block. System phrases are also saved to preferences joined by SEP, and
 * restoreCached reads them back when the list is empty.
 */
package com.ralvero.yeyu.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement

/** 常用语：系统（平台目录，只读）+ 个人（可增删）。系统常用语落盘缓存供展示。 */
object QuickPhraseStore {
    private const val KEY_SERVER = "im.quickPhrases.server"
    /** 系统常用语落盘时的拼接分隔符。 */
    private const val SEP = "\u0001"

    /** 系统常用语（平台目录）；未拉取时为空或落盘缓存。 */
    var server by mutableStateOf<List<String>>(emptyList()); private set
    /** 个人常用语，(id, content)。 */
    var mine by mutableStateOf<List<Pair<Long, String>>>(emptyList()); private set
    var lastError by mutableStateOf<String?>(null); private set

    /** 输入框上方展示：个人优先、系统在后、去重、限条数。 */
    fun bar(limit: Int = 3): List<String> {
        // Personal phrases come first, so with mine [(1,"ok")] and server ["ok","hi","yo"], bar(3)
        // gives ["ok","hi","yo"], and the duplicate keeps its earlier spot.
        val src: List<String> = mine.map { it.second } + server
        return src.distinct().take(limit)
    }

    /** quickPhrase 面板：个人（可删）排在系统（只读）之前。 */
    fun all(): List<Pair<Long?, String>> =
        mine.map { it.first to it.second } + server.map { null to it }

    fun load(done: (String?) -> Unit = {}) {
        Api.run({ ui ->
            // 系统常用语拉取失败就保留原值（不清空缓存）。
            val personal = parse(ApiService.quickPhrases())
            // A failure here gives null, so the current list and its cache stay. An exception from
            // the personal request above is not caught here.
            val sys: List<String>? = try { ApiService.platformPhrases() } catch (e: Throwable) { null }
            ui {
                if (sys != null) {
                    server = sys
                    try { Store.prefs.edit().putString(KEY_SERVER, sys.joinToString(SEP)).apply() } catch (e: Throwable) {}
                }
                mine = personal
                lastError = null; done(null)
            }
        }) { lastError = it; done(it) }
    }

    fun restoreCached() {
        // A list that is already filled, fetched or not, is never overwritten by the cache.
        if (server.isNotEmpty()) return
        server = try {
            // Blank pieces are dropped, so a missing or empty saved value yields an empty list.
            Store.prefs.getString(KEY_SERVER, "")?.split(SEP)?.filter { it.isNotBlank() } ?: emptyList()
        } catch (e: Throwable) { emptyList() }
    }

    /** 若系统常用语还为空，兜底放三条通用回复。
     *  非空不覆盖，不触动用户个人常用语 [mine]。 */
    fun qaShowSystem() {
        if (server.isEmpty()) {
            server = listOf("收到", "好的", "在吗")
        }
    }

    fun add(content: String, done: (String?) -> Unit) {
        Api.run({ ui ->
            val list = parse(ApiService.addQuickPhrase(content))
            ui { mine = list; done(null) }
        }) { done(it) }
    }

    fun remove(id: Long, done: (String?) -> Unit) {
        Api.run({ ui ->
            val list = parse(ApiService.deleteQuickPhrase(id))
            ui { mine = list; done(null) }
        }) { done(it) }
    }

    fun reset() { server = emptyList(); mine = emptyList(); lastError = null }

    private fun parse(e: JsonElement?): List<Pair<Long, String>> {
        val arr = e as? JsonArray ?: return emptyList()
        // Elements without an id or content are skipped. A non-array response gives an empty list.
        return arr.mapNotNull { el -> val id = long(el, "id") ?: return@mapNotNull null; val c = str(el, "content") ?: return@mapNotNull null; id to c }
    }
}
