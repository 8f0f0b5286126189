/*
 * Runs the signed-in lifecycle. onLoggedIn saves the session synchronously, then a background
 * coroutine reloads the profile, opens the WebSocket and syncs friends, conversations and planets.
 * refreshMe feeds both AccountStore and SettingsStore and is reused by updateProfile and
 * silentRefresh. logout tears down the socket and the local session before any server call.
 * profileBody builds partial update bodies.
 */
package com.ralvero.yeyu.data

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject

/**
 * 登录会话：登录后的状态写入与数据加载、登出、资料更新。
 */
object Session {
    // 当前选中的登录区号（含 '+'），仅内存
    var loginPhoneArea by mutableStateOf("+86")

    /**
     * 登录成功后的状态写入与后续加载。
     * 保存会话（含上次登录手机号）在本函数第一行同步执行，不依赖任何网络请求与协程时序。
     */
    fun onLoggedIn(loginPhone: String, notify: (String) -> Unit = {}) {
        val t = Api.token
        // A null token is saved as an empty string rather than skipping the save.
        // The refresh token that login saved is passed back, so it is kept.
        Api.saveSession(t ?: "", Api.refreshToken, Api.userId, loginPhone)

        // Inside the coroutine the profile is refreshed before the socket connects, and the three
        // store loads then run on the IO dispatcher; each load is wrapped separately, so one
        // failure does not skip the rest.
        Api.scope.launch {
            refreshMe()
            WsClient.connect()
            withContext(Dispatchers.IO) {
                runCatching { FriendStore.sync() }
                runCatching { ConversationStore.sync() }
                runCatching { PlanetStore.load() }
            }
        }
    }

    /** 重连补拉到的离线消息并入各会话，再刷新会话列表（未读数、末条预览）。 */
    fun applySync(messages: Map<Long, List<Message>>) {
        // For each conversation id, the received messages go after the stored ones, e.g. stored
        // [a, b] plus [c] gives [a, b, c].
        messages.forEach { (id, list) -> ConversationStore.putMessages(id, ConversationStore.messages(id) + list) }
        runCatching { ConversationStore.sync() }
    }

    /** 刷新个人信息到 AccountStore / SettingsStore（不影响登录状态）。 */
    fun refreshMe() {
        // A thrown exception or a null result returns here and leaves both stores untouched.
        val me = runCatching { ApiService.me() }.getOrNull() ?: return
        AccountStore.applyMe(me)
        SettingsStore.applyMe(me)
    }

    fun logout() {
        // 若已无 token，只清本地，不请求服务端登出
        val hasToken = !Api.token.isNullOrBlank()
        // The token is read above, before the local session is cleared here, so whether the server
        // is told depends on the state at call time.
        WsClient.disconnect()
        Api.clearSessionAndPhone()
        AppState.refreshForAccount()
        if (hasToken) {
            // The server request starts only after local state has been reset, and any failure is
            // ignored.
            Api.scope.launch { runCatching { ApiService.logout() } }
        }
    }

    fun updateProfile(nickname: String, emoji: String, gender: Int, birthday: String, done: (String?) -> Unit = {}) {
        // A blank birthday becomes null and is left out of the body. On failure, the second lambda
        // passes the error to done; on success, done(null) runs on the main callback after the
        // returned profile is applied.
        Api.run({ onMain ->
            val profile = ApiService.updateProfile(
                profileBody(nickname = nickname, gender = gender, birthday = birthday.ifBlank { null }, emoji = emoji)
            )
            refreshMe() // 同步 AccountStore / SettingsStore
            onMain { if (profile != null) AccountStore.applyMe(profile); done(null) }
        }) { done(it) }
    }

    /** 静默刷新账号信息（失败忽略）。 */
    fun silentRefresh(scope: CoroutineScope) {
        scope.launch { runCatching { refreshMe() } }
    }

    fun profileBody(
        nickname: String? = null,
        avatar: String? = null,
        gender: Int? = null,
        birthday: String? = null,
        signature: String? = null,
        patText: String? = null,
        emoji: String? = null
    ) = JsonObject(buildMap {
        // Only non-null arguments become keys, so profileBody(nickname = "a", gender = 1) yields
        // {"nickname":"a","gender":1} and untouched fields are not sent.
        if (nickname != null) put("nickname", nickname.toJsonValue())
        if (avatar != null) put("avatar", avatar.toJsonValue())
        if (gender != null) put("gender", gender.toJsonValue())
        if (birthday != null) put("birthday", birthday.toJsonValue())
        if (signature != null) put("signature", signature.toJsonValue())
        if (patText != null) put("patText", patText.toJsonValue())
        if (emoji != null) put("emoji", emoji.toJsonValue())
    })
}
