/*
 * Drives Api and ApiService against a TestServer that answers each method and path with the
 * replies registered for it, and checks how the envelope is read: code 0 yields data, other codes
 * raise ApiException, a 40100 or empty 401 leads to one refresh and a replay, and unreachable or
 * non-JSON replies raise NetworkException. Each test starts signed in with access token A and
 * refresh token R.
 */
package com.ralvero.yeyu.data

import com.ralvero.yeyu.data.TestServer.Companion.ok
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.SocketPolicy
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The response envelope {code, message, data} and its error paths. */
@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class) // a plain Application: the parts under test start without the app
class ApiTest {
    private val chat = TestServer()
    /**
     * Counts Api.onSessionExpired calls: 0 where a failure keeps the session, 1 where it ends it.
     */
    private var expired = 0

    @Before fun setUp() {
        chat.start()
        TestServer.signIn()
        Api.onSessionExpired = { expired++ }
    }

    @After fun tearDown() {
        WsClient.disconnect()
        chat.server.shutdown()
    }

    /**
     * Returns the exception if block throws a T, rethrows any other, and fails the test if nothing
     * is thrown; fail is a Java void method, so the final throw gives the compiler its exit.
     */
    private inline fun <reified T : Exception> failure(block: () -> Unit): T {
        try { block() } catch (e: Exception) { if (e is T) return e; throw e }
        fail("no ${T::class.simpleName}"); throw AssertionError()
    }

    @Test fun codeZeroGivesDataAndSendsTheSessionHeaders() {
        chat.on("GET /api/v1/friends/search", ok("""[{"id":5,"nickname":"Li"}]"""))

        // The keyword's space arrives as a plus, with the bearer token and a device id as headers.
        val users = ApiService.search("a b")

        assertEquals(listOf(5L), users.map { it.id })
        val req = chat.requests("GET /api/v1/friends/search").single()
        assertEquals("/api/v1/friends/search?keyword=a+b", req.path)
        assertEquals("Bearer A", req.getHeader("Authorization"))
        assertTrue(req.getHeader("X-Device-Id")!!.isNotBlank())
    }

    @Test fun otherCodesThrowWithTheServerMessage() {
        chat.on("GET /api/v1/user/me", MockResponse().setBody("""{"code":40001,"message":"账号已冻结"}"""))
        chat.on("GET /api/v1/user/me", MockResponse().setBody("""{"message":"x"}"""))

        // The first reply's code and message pass through; the second has no code and surfaces as
        // -1. Neither counts as expiry.
        val e = failure<Api.ApiException> { Api.get("/user/me") }
        assertEquals(40001, e.code); assertEquals("账号已冻结", e.message)
        assertEquals(-1, failure<Api.ApiException> { Api.get("/user/me") }.code)
        assertEquals(0, expired)
    }

    @Test fun expiredTokenIsRefreshedOnceAndTheCallReplayed() {
        chat.on("GET /api/v1/user/me", MockResponse().setBody("""{"code":40100,"message":"expired"}"""))
        chat.on("POST /api/v1/auth/token/refresh", ok("""{"accessToken":"A2","refreshToken":"R2"}"""))
        chat.on("GET /api/v1/user/me", ok("""{"id":7,"nickname":"me"}"""))

        // Trace: /user/me gets 40100, refresh token R is posted, A2 is stored, and the replay with
        // Bearer A2 returns nickname me.
        assertEquals("me", Api.get("/user/me").str("nickname"))

        assertEquals("""{"refreshToken":"R"}""", chat.requests("POST /api/v1/auth/token/refresh").single().body.readUtf8())
        assertEquals("Bearer A2", chat.requests("GET /api/v1/user/me").last().getHeader("Authorization"))
        assertEquals("A2", Api.token)
    }

    @Test fun secondExpiryAfterRefreshEndsTheSession() {
        chat.on("GET /api/v1/user/me", MockResponse().setBody("""{"code":40100,"message":"expired"}"""))
        chat.on("POST /api/v1/auth/token/refresh", ok("""{"accessToken":"A2"}"""))
        chat.on("GET /api/v1/user/me", MockResponse().setBody("""{"code":40100,"message":"expired"}"""))

        // The replay also gets 40100; no second refresh is made, the session is cleared and expiry
        // fires once.
        assertEquals(40100, failure<Api.ApiException> { Api.get("/user/me") }.code)

        assertEquals(1, chat.requests("POST /api/v1/auth/token/refresh").size)
        assertEquals(1, expired)
        assertNull(Api.token)
    }

    @Test fun aRefreshThatCannotReachTheServerKeepsTheSession() {
        chat.on("GET /api/v1/user/me", MockResponse().setBody("""{"code":40100,"message":"expired"}"""))
        // Eight dropped connections leave every refresh attempt failing at the network level.
        repeat(8) { chat.on("POST /api/v1/auth/token/refresh", MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AFTER_REQUEST)) }

        failure<Api.NetworkException> { Api.get("/user/me") }
        assertEquals(0, expired)
        assertEquals("A", Api.token)

        // At a cold start with only the refresh token left, as after the socket refused the access token.
        Api.invalidateTokenForWs()
        // With only the refresh token left, restoreSession reports false yet keeps R and user 7.
        assertFalse(Api.restoreSession())
        assertEquals("R", Api.refreshToken)
        assertEquals(7L, Api.userId)
    }

    @Test fun blankBodyIs401ToRefreshOrNoResponse() {
        chat.on("GET /api/v1/user/me", MockResponse().setResponseCode(401))
        chat.on("POST /api/v1/auth/token/refresh", MockResponse().setResponseCode(401))
        chat.on("GET /api/v1/system/lines", MockResponse().setResponseCode(502))

        // The empty 401 counts as 40100 and the refresh also gets 401, so the session ends; an
        // empty 502 gives a NetworkException naming the status.
        val e = failure<Api.ApiException> { Api.get("/user/me") }
        assertEquals(40100, e.code)
        assertEquals(1, expired)
        assertNull(Api.token)
        assertEquals("服务器无响应（HTTP 502）", failure<Api.NetworkException> { Api.get("/system/lines") }.message)
    }

    @Test fun nonJsonBodyIsAnAbnormalResponse() {
        chat.on("GET /api/v1/user/me", MockResponse().setBody("<html>busy</html>"))

        assertEquals("服务器响应异常", failure<Api.NetworkException> { Api.get("/user/me") }.message)
    }

    @Test fun loginKeepsTheRefreshTokenThatLoginReturned() {
        // This login replaces the setUp session, so the refresh must send R9, not R.
        val login = ApiService.LoginResult("A9", "R9", 9, "n", false, false, false, "", emptyList())
        AuthFlow.apply(login, "13800000000")
        Session.onLoggedIn("13800000000")
        chat.on("GET /api/v1/user/realname", MockResponse().setBody("""{"code":40100,"message":"expired"}"""))
        chat.on("POST /api/v1/auth/token/refresh", ok("""{"accessToken":"A10"}"""))
        chat.on("GET /api/v1/user/realname", ok("""{"status":0}"""))

        ApiService.realnameStatus()

        assertEquals("""{"refreshToken":"R9"}""", chat.requests("POST /api/v1/auth/token/refresh").single().body.readUtf8())
    }
}
