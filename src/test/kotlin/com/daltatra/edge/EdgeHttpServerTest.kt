/*
 * Seeds two recordings into the app's archive folder, saves a config with a free port and a fixed
 * token, and starts EdgeService through Robolectric, waiting until EdgeRuntime reports the
 * loopback address. Requests go over plain sockets as hand-written HTTP/1.1, each reply read to
 * end of stream. Replies are split into status code, header text and body bytes. The TLS test
 * instead builds an EdgeHttpServer directly, with a TLS context from an imported certificate.
 */
package com.daltatra.edge

import androidkeystore.AndroidKeyStoreStandIn
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.InetAddress
import java.net.Socket
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocket
import javax.net.ssl.TrustManagerFactory
import java.security.KeyStore
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ServiceController

@RunWith(RobolectricTestRunner::class)
class EdgeHttpServerTest {
    private val app = ApplicationProvider.getApplicationContext<EdgeApplication>()
    /**
     * 64 hex characters, the same length and alphabet as the tokens the app generates.
     */
    private val token = "ab".repeat(32)
    /**
     * Bytes 0..999 cut to byte values, so a range reply can be compared with the matching slice of
     * this array.
     */
    private val video = ByteArray(1000) { it.toByte() }
    private val camera = EdgeCamera("cam1", "Вход", "rtsp://127.0.0.1:9/a")
    private lateinit var ids: List<String>
    private var port = 0
    private lateinit var service: ServiceController<EdgeService>

    @Before fun startServer() {
        // Two recordings in the app's own archive folder, then the server as EdgeService starts it.
        val seed = RecordingArchive(File(app.noBackupFilesDir, "edge-archive"))
        ids = listOf(seed.record(camera, video).id, seed.record(EdgeCamera("cam2", "Двор", "rtsp://127.0.0.1:9/b"), video).id)
        port = freePort()
        app.settings.save(EdgeConfig(cameras = listOf(camera), port = port, accessToken = token))
        service = startEdgeService()
        // Waits until the service publishes exactly one URL, the loopback address with the
        // configured port.
        assertTrue(idleUntil(10_000) { EdgeRuntime.state.value.addresses == listOf("http://127.0.0.1:$port") })
    }

    @After fun stopServer() {
        service.stopAction()
        // Waits for the runtime to report it has stopped, so the next test's service starts from a
        // stopped state.
        idleUntil(5_000) { !EdgeRuntime.state.value.running }
    }

    @Test fun loginBrowseStreamAndLogout() {
        assertTrue(get("/").body.contains("Вход на сервер"))
        assertEquals("""{"status":"ok"}""", get("/health").body)
        val login = post("/api/login", """{"token":"$token"}""")
        assertEquals(200, login.code)
        // The session cookie value is 64 hex characters; value keeps the whole name=value pair,
        // ready to send back in a Cookie header.
        val cookie = Regex("vr_edge_session=([a-f0-9]{64})").find(login.headers)!!.value
        val auth = "Cookie: $cookie"
        assertEquals(2, JSONObject(get("/api/status", auth).body).getInt("recordingCount"))
        assertEquals("cam1", JSONArray(get("/api/cameras", auth).body).getJSONObject(0).getString("id"))
        // A Bearer header carrying the raw token is accepted in place of the session cookie.
        assertEquals(2, JSONArray(get("/api/recordings", "Authorization: Bearer $token").body).length())
        val filtered = JSONObject(get("/api/recordings/page?cameraId=cam2", auth).body).getJSONArray("items")
        assertEquals(ids[1], filtered.getJSONObject(0).getString("id"))
        // limit=1 splits the two recordings over two pages, and the time range is wide enough to
        // include both.
        val filters = "limit=1&fromMs=1&toMs=253402300799999"
        val first = JSONObject(get("/api/recordings/page?$filters", auth).body)
        val next = JSONObject(get("/api/recordings/page?$filters&cursor=${first.getString("nextCursor")}", auth).body)
        // Compared as sets because the test does not fix which recording comes first.
        assertEquals(ids.toSet(), setOf(first, next).map { it.getJSONArray("items").getJSONObject(0).getString("id") }.toSet())
        assertTrue(next.isNull("nextCursor"))
        val whole = get("/media/${ids[0]}", auth)
        assertEquals(200, whole.code)
        assertTrue(whole.bytes.contentEquals(video))
        // Range ends are inclusive: 10-19 is 10 bytes, matching copyOfRange(10, 20) and the total
        // of 1000 in Content-Range.
        val range = get("/media/${ids[0]}", auth, "Range: bytes=10-19")
        assertEquals(206, range.code)
        assertTrue(range.headers.contains("Content-Range: bytes 10-19/1000"))
        assertTrue(range.bytes.contentEquals(video.copyOfRange(10, 20)))
        assertTrue(get("/media/${ids[0]}?download=1", auth).headers
            .contains("Content-Disposition: attachment; filename=\"recording-${ids[0]}.mp4\""))
        assertEquals(200, post("/api/logout", "", auth).code)
        assertEquals(401, get("/api/status", auth).code)
    }

    @Test fun refusals() {
        assertEquals(401, post("/api/login", """{"token":"${"cd".repeat(32)}"}""").code)
        // The wrong full-length token plus nine more failures make ten, after which even the
        // correct token is refused with 429.
        repeat(9) { post("/api/login", """{"token":"x"}""") }
        assertEquals(429, post("/api/login", """{"token":"$token"}""").code)
        val bearer = "Authorization: Bearer $token"
        // A Host other than the loopback address is refused with 421, even with a valid token.
        assertEquals(421, request("GET /api/status HTTP/1.1\r\nHost: example.com:$port\r\n$bearer").code)
        assertEquals(403, get("/api/status", bearer, "Origin: http://evil.example").code)
        assertEquals(400, get("/api/recordings/page?limit=0", bearer).code)
        // A cursor the server does not accept gives 400 rather than an empty page.
        assertEquals(400, get("/api/recordings/page?cursor=bm90LWEtY3Vyc29y", bearer).code)
        assertEquals(404, get("/media/00000000-0000-0000-0000-000000000000", bearer).code)
        // Start 5000 lies past the last byte, 999, of the 1000-byte file.
        assertEquals(416, get("/media/${ids[0]}", bearer, "Range: bytes=5000-").code)
        assertEquals(401, get("/api/cameras").code)
    }

    @Test fun httpsUsesTls12OrNewerAndSecureCookie() {
        val p12 = keytoolPkcs12(app.cacheDir, "secret")
        app.settings.importCertificate(p12.readBytes(), "secret".toCharArray())
        val data = object : EdgeHttpDataSource {
            override fun statusJson() = "{}"
            override fun camerasJson() = "[]"
            override fun recordingsJson() = "[]"
            override fun recordingFile(id: String): File? = null
        }
        val loopback = InetAddress.getByName("127.0.0.1")
        // start() is given port 0 and returns the port actually bound; the allowed-host set holds
        // only 127.0.0.1.
        EdgeHttpServer(loopback, 0, token, app.settings.tlsContext(), setOf("127.0.0.1"), data).use { server ->
            val tlsPort = server.start()
            val trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply {
                // The client trusts the certificate from the same container, so the handshake can
                // verify the server's imported certificate.
                init(KeyStore.getInstance("PKCS12").apply { load(p12.inputStream(), "secret".toCharArray()) })
            }
            val client = SSLContext.getInstance("TLS").apply { init(null, trust.trustManagers, null) }
            (client.socketFactory.createSocket(loopback, tlsPort) as SSLSocket).use { socket ->
                socket.startHandshake()
                assertTrue(socket.session.protocol in setOf("TLSv1.2", "TLSv1.3"))
                val body = """{"token":"$token"}"""
                val reply = exchange(socket, "POST /api/login HTTP/1.1\r\nHost: 127.0.0.1:$tlsPort\r\n" +
                    "Content-Type: application/json\r\nContent-Length: ${body.length}\r\n\r\n$body")
                // Over HTTPS the login cookie must carry the Secure attribute; the headers serve
                // as the failure message.
                assertTrue(reply.headers, reply.headers.contains("; Secure"))
            }
        }
    }

    private class Reply(val code: Int, val headers: String, val bytes: ByteArray) { val body get() = String(bytes) }

    private fun get(path: String, vararg headers: String) =
        request((listOf("GET $path HTTP/1.1", "Host: 127.0.0.1:$port") + headers).joinToString("\r\n"))

    private fun post(path: String, body: String, vararg headers: String) = request(
        (listOf("POST $path HTTP/1.1", "Host: 127.0.0.1:$port", "Content-Type: application/json",
            "Content-Length: ${body.length}") + headers).joinToString("\r\n") + "\r\n\r\n" + body, withBody = true)

    /**
     * Reading to end of stream relies on the server closing the connection after one reply.
     */
    private fun request(head: String, withBody: Boolean = false): Reply =
        Socket("127.0.0.1", port).use { exchange(it, if (withBody) head else "$head\r\n\r\n") }

    private fun exchange(socket: Socket, text: String): Reply {
        socket.getOutputStream().write(text.toByteArray())
        val all = socket.getInputStream().readBytes()
        // ISO_8859_1 maps each byte to one char, so the index of the blank line is also a byte
        // offset into all.
        val split = String(all, Charsets.ISO_8859_1).indexOf("\r\n\r\n")
        val headers = String(all, 0, split, Charsets.ISO_8859_1)
        // In a status line such as "HTTP/1.1 200 OK", characters 9 to 11 are the code; the body
        // starts 4 bytes after the split.
        return Reply(headers.substring(9, 12).toInt(), headers, all.copyOfRange(split + 4, all.size))
    }

    /**
     * Installs AndroidKeyStoreStandIn when the class loads, before any test touches the settings
     * or the service.
     */
    companion object { init { AndroidKeyStoreStandIn.install() } }
}
