/*
 * Serves HTTPS on loopback port 443 for tests and answers each request from queues of canned
 * replies that the test fills beforehand with on. The dispatcher records every request and builds
 * a "METHOD path" key. It takes the first queued reply for that key, or returns an error envelope
 * naming the key when none is left. start must run before any client connects. The companion
 * helpers build success envelopes, sign the app in on the Robolectric application context, and run
 * the main looper until a condition holds.
 */
package com.ralvero.yeyu.data

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import okhttp3.Protocol
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import org.robolectric.Shadows.shadowOf

/**
 * Test helper: a local test server on 127.0.0.1:443 (where the test JVM resolves chat-server.example), with TLS,
 * answering "METHOD /path" keys from queues filled by the test; anything else gets an error envelope.
 */
class TestServer {
    /**
     * Each key maps to a first-in-first-out queue of reply builders, and a builder is removed when
     * used, so queuing a key twice answers two calls in order. All access goes through this map's
     * monitor because the dispatcher runs on server threads while the test adds routes.
     */
    private val routes = HashMap<String, ArrayDeque<(RecordedRequest) -> MockResponse>>()
    /**
     * Holds every request in arrival order, unrouted ones included. A copy-on-write list lets the
     * test read it while the server thread appends.
     */
    val requests = java.util.concurrent.CopyOnWriteArrayList<RecordedRequest>()
    val server = MockWebServer()

    fun on(key: String, reply: (RecordedRequest) -> MockResponse) {
        synchronized(routes) { routes.getOrPut(key) { ArrayDeque() }.add(reply) }
    }

    /**
     * Wraps each response in its own one-shot builder, so on(key, a, b) answers the first call
     * with a and the second with b.
     */
    fun on(key: String, vararg replies: MockResponse) = replies.forEach { r -> on(key) { r } }

    fun start(): TestServer {
        val pwd = "changeit".toCharArray()
        // Loads the certificate and key from a PKCS12 file under the working directory. The same
        // password unlocks both the store and the key.
        val ks = KeyStore.getInstance("PKCS12").apply { File("target/stub-tls/server.p12").inputStream().use { load(it, pwd) } }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pwd) }
        // Only key managers are given: the server presents its certificate and checks nothing from
        // clients.
        val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        // With the second argument false, connections are not tunnelled through a proxy.
        server.useHttps(ssl.socketFactory, false)
        // Limiting the server to HTTP/1.1 keeps clients from negotiating HTTP/2, and WebSocket
        // upgrades need HTTP/1.1.
        server.protocols = listOf(Protocol.HTTP_1_1)
        server.dispatcher = object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests.add(request)
                // The key uses only the encoded path, so query strings do not affect routing. For
                // example, GET /ws?token=A is keyed as "GET /ws".
                val key = "${request.method} ${request.requestUrl!!.encodedPath}"
                // Removing the reply under the lock keeps two concurrent requests from taking the
                // same one.
                val reply = synchronized(routes) { routes[key]?.removeFirstOrNull() }
                // An unmatched request still gets status 200, with a JSON body carrying a non-zero
                // code and a message that names the missing key. The client therefore sees an API
                // error rather than a transport failure.
                return reply?.invoke(request) ?: MockResponse().setBody("""{"code":40400,"message":"no route $key"}""")
            }
        }
        // Binding to the default HTTPS port means URLs without an explicit port reach this server.
        server.start(InetAddress.getByName("127.0.0.1"), 443)
        return this
    }

    /**
     * Builds the same key shape as the dispatcher, so query parameters are ignored here too.
     */
    fun requests(key: String) = requests.filter { "${it.method} ${it.requestUrl!!.encodedPath}" == key }

    companion object {
        /**
         * Wraps data in a code-0 envelope. data is spliced in raw, so it must already be valid
         * JSON: ok("[1]") gives {"code":0,"message":"ok","data":[1]}.
         */
        fun ok(data: String = "null") = MockResponse().setBody("""{"code":0,"message":"ok","data":$data}""")

        /** Api and Store bound to this test's context, signed in as [uid] with tokens A / R. */
        fun signIn(uid: Long = 7): Context {
            val ctx = ApplicationProvider.getApplicationContext<Context>()
            Api.init(ctx)
            Store.init(ctx)
            // Stores access token "A", refresh token "R" and the uid after both init calls have
            // run on this context.
            Api.saveSession("A", "R", uid)
            AccountStore.applyMe(Account(uid, "me", "1000", phone = ""))
            return ctx
        }

        /** Runs the main looper until [cond] holds (Api.run posts its main-thread parts there). */
        fun waitUntil(timeoutMs: Long = 5000, cond: () -> Boolean) {
            // Each pass first drains the main looper, so posted work runs before cond is read.
            // Polling repeats about every 20 ms, and check throws IllegalStateException once the
            // deadline has passed.
            val end = System.currentTimeMillis() + timeoutMs
            while (true) {
                shadowOf(Looper.getMainLooper()).idle()
                if (cond()) return
                check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
                Thread.sleep(20)
            }
        }
    }
}
