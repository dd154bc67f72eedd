/*
 * Runs a small HTTP/1.x server, with TLS when an SSLContext is given, that serves an embedded
 * dashboard page, JSON status endpoints, paginated archive queries and MP4 recordings with single
 * byte-range support. start binds the listener and starts an accept thread that passes each
 * connection to a pool of four workers. handle reads one request under a deadline, checks the
 * Host, Sec-Fetch-Site, Origin and method, and route dispatches on the path. Callers authenticate
 * with either a bearer header compared against the access token or a session cookie issued by
 * /api/login, and login attempts are rate limited per client address. Every response carries
 * Connection: close and the socket is closed after it, and close stops everything once.
 */
package com.daltatra.edge

import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.SocketTimeoutException
import java.net.URI
import java.nio.ByteBuffer
import java.nio.charset.CodingErrorAction
import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Base64
import java.util.Collections
import java.util.Locale
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLServerSocket
import javax.net.ssl.SSLSocket

/**
 * The data source supplies every JSON body and recording file. monotonicClock drives only session
 * expiry and login windows; request reading measures its deadline with System.nanoTime directly.
 */
class EdgeHttpServer(
    private val bindAddress: InetAddress,
    private val port: Int,
    accessToken: String,
    private val tlsContext: SSLContext?,
    allowedHosts: Set<String>,
    private val data: EdgeHttpDataSource,
    private val monotonicClock: () -> Long = { System.nanoTime() },
) : Closeable {
    // Kept as raw ASCII bytes so tokenMatches can compare byte arrays directly; close overwrites
    // them.
    private val token = accessToken.toByteArray(StandardCharsets.US_ASCII)
    // Brackets are stripped and case is lowered so entries compare equal to what parseAuthority
    // returns: "[::1]" becomes "::1" and "LocalHost" becomes "localhost".
    private val hosts = allowedHosts.map { it.normalizeHost() }.toSet()
    private val random = SecureRandom()
    private val started = AtomicBoolean(false)
    private val closed = AtomicBoolean(false)
    // Tracks open client sockets so close can shut down connections that workers are still
    // serving; each socket is removed in handle's finally block.
    private val sockets = Collections.synchronizedSet(mutableSetOf<Socket>())
    // Maps session id to expiry time in monotonicClock nanoseconds. Insertion order makes the
    // first key the oldest session, which login evicts when 16 are stored. Every access locks this
    // map.
    private val sessions = LinkedHashMap<String, Long>()
    // Per-address login windows keyed by client IP text; every access happens inside
    // synchronized(attempts).
    private val attempts = LinkedHashMap<String, AttemptWindow>()
    @Volatile private var listener: ServerSocket? = null
    // The port actually bound, which differs from the constructor port when 0 asks the OS for an
    // ephemeral one; validAuthority compares Host ports against it.
    @Volatile var boundPort = 0
        private set
    // Four fixed threads and a queue of 16 waiting connections. When both are full, execute throws
    // RejectedExecutionException and acceptLoop closes the new socket without a response.
    private val workers = ThreadPoolExecutor(
        4, 4, 0, TimeUnit.MILLISECONDS,
        ArrayBlockingQueue(16),
        daemonFactory("edge-http-worker"),
    )
    // A single thread runs the watchdogs that close sockets. removeOnCancelPolicy drops cancelled
    // timers from the queue at once, so the many cancelled timers that finished requests leave
    // behind do not build up in the queue.
    private val deadlines = ScheduledThreadPoolExecutor(
        1,
        daemonFactory("edge-http-deadline"),
    ).apply { removeOnCancelPolicy = true }

    init {
        // Port 0 is allowed and means an ephemeral port.
        require(port in 0..65535) { "Port out of range" }
        // Exactly 64 lowercase hex characters; uppercase hex or any other length fails.
        require(accessToken.matches(Regex("[a-f0-9]{64}"))) {
            "A random 256-bit hexadecimal access token is required"
        }
        // A non-loopback bind address is accepted only together with an SSLContext.
        require(bindAddress.isLoopbackAddress || tlsContext != null) {
            "TLS is required for LAN access"
        }
        // Checked after normalization, so "[]" becomes an empty entry and is rejected as blank.
        require(hosts.isNotEmpty() && hosts.all { it.isNotBlank() && it.length <= 253 }) {
            "Explicit allowed hosts are required"
        }
    }

    val isRunning: Boolean
        get() {
            // The volatile field is read once so the null check and isClosed apply to the same
            // instance.
            val currentListener = listener
            return started.get() && !closed.get() && currentListener != null &&
                !currentListener.isClosed
        }

    // Synchronized so two concurrent calls cannot both bind; a call after a successful start
    // returns the existing port without binding again.
    @Synchronized
    fun start(): Int {
        check(!closed.get()) { "Server is closed" }
        if (started.get()) return boundPort
        // The SSLContext's factory yields an SSLServerSocket; without a context a plain
        // ServerSocket is used.
        val server = tlsContext?.serverSocketFactory?.createServerSocket() ?: ServerSocket()
        try {
            server.reuseAddress = false
            if (server is SSLServerSocket) {
                // Keeps only TLSv1.2 and TLSv1.3 from what the provider supports. If neither is
                // present, require throws, the catch below closes the socket, and start fails.
                server.enabledProtocols = server.supportedProtocols
                    .filter { it == "TLSv1.2" || it == "TLSv1.3" }.toTypedArray()
                require(server.enabledProtocols.isNotEmpty()) { "TLS 1.2 or newer is required" }
                server.needClientAuth = false
            }
            // Backlog of 16 pending connections, ahead of the worker queue.
            server.bind(InetSocketAddress(bindAddress, port), 16)
            listener = server
            boundPort = server.localPort
            // Set only after bind succeeds, so a failed start leaves started false and start can
            // be called again.
            started.set(true)
            // The accept thread is a daemon and needs no handle: closing the listener makes accept
            // throw and the loop returns.
            daemonFactory("edge-http-accept").newThread { acceptLoop(server) }.start()
            return boundPort
        } catch (exception: Exception) {
            // Closing here releases the port or half-configured socket before the original
            // exception reaches the caller.
            server.close()
            throw exception
        }
    }

    override fun close() {
        // compareAndSet lets only the first call proceed; later calls return immediately.
        if (!closed.compareAndSet(false, true)) return
        try {
            // Closing the listener makes the blocked accept in acceptLoop throw, which ends that
            // thread.
            listener?.close()
        } catch (_: IOException) {
        }
        // Iteration over a synchronized set must hold its lock; the copy lets the set be cleared
        // afterwards. Workers that remove their socket concurrently wait on the same monitor.
        synchronized(sockets) {
            sockets.toList().forEach { socket ->
                try {
                    socket.close()
                } catch (_: IOException) {
                }
            }
            sockets.clear()
        }
        // shutdownNow interrupts running workers and discards queued connections; those sockets
        // were already closed by the loop above.
        workers.shutdownNow()
        deadlines.shutdownNow()
        synchronized(sessions) { sessions.clear() }
        synchronized(attempts) { attempts.clear() }
        // Overwrites the token bytes in place once the server is stopped.
        token.fill(0)
    }

    private fun acceptLoop(server: ServerSocket) {
        // Also ends when close sets the flag, although accept throwing after the listener closes
        // is what usually stops it.
        while (!closed.get()) {
            val socket = try {
                server.accept()
            } catch (_: IOException) {
                return
            }
            // Added before execute so close can reach a socket that is still waiting in the worker
            // queue.
            sockets += socket
            try {
                workers.execute { handle(socket) }
            } catch (_: RejectedExecutionException) {
                // When the pool and queue are full, the connection is dropped without a response.
                sockets.remove(socket)
                try {
                    socket.close()
                } catch (_: IOException) {
                }
            }
        }
    }

    private fun handle(socket: Socket) {
        // Watchdogs close the socket if reading the request or the transfer takes too long.
        var deadline: ScheduledFuture<*>? = null
        var mediaDeadline: ScheduledFuture<*>? = null
        try {
            // use closes the socket on every exit; the finally block below closes it again, which
            // has no effect on an already closed socket.
            socket.use {
                // Closing the socket after REQUEST_TIMEOUT_MS makes any blocked handshake or read
                // throw, which bounds the time a single client can hold a worker before sending a
                // full request.
                deadline = deadlines.schedule(
                    { try { socket.close() } catch (_: IOException) { } },
                    REQUEST_TIMEOUT_MS.toLong(),
                    TimeUnit.MILLISECONDS,
                )
                // An initial read timeout for the handshake; nextByte later narrows it to the time
                // left before the request deadline.
                socket.soTimeout = REQUEST_TIMEOUT_MS
                socket.tcpNoDelay = true
                // Starting the handshake explicitly makes TLS failures happen here, inside the
                // request watchdog, instead of on the first read.
                if (socket is SSLSocket) socket.startHandshake()
                // Parsing problems arrive as HttpFailure carrying a status code, for example 431
                // for oversized headers; running past the read deadline arrives as
                // SocketTimeoutException and becomes 408.
                val request = try {
                    readRequest(socket)
                } catch (failure: HttpFailure) {
                    sendError(socket.getOutputStream(), failure.code)
                    return
                } catch (_: SocketTimeoutException) {
                    sendError(socket.getOutputStream(), 408)
                    return
                }
                // Once the request is fully read the request watchdog is cancelled and nulled so
                // finally does not cancel it twice.
                deadline?.cancel(false)
                deadline = null
                // Every response gets a 30-second watchdog, so a client that stops reading cannot
                // hold a worker indefinitely.
                mediaDeadline = deadlines.schedule(
                    { try { socket.close() } catch (_: IOException) { } },
                    MEDIA_TRANSFER_TIMEOUT_SECONDS.toLong(),
                    TimeUnit.SECONDS,
                )
                val output = socket.getOutputStream()
                // Requests whose Host is missing, malformed, not in the allowed set or on another
                // port get 421.
                if (!validAuthority(request.headers["host"])) {
                    sendError(output, 421, request.head)
                    return
                }
                val fetchSite = request.headers["sec-fetch-site"]
                // A missing Sec-Fetch-Site header passes, so non-browser clients still work;
                // browsers must report same-origin or none, and cross-site or same-site fetches
                // get 403.
                if (fetchSite != null && fetchSite != "same-origin" && fetchSite != "none") {
                    sendError(output, 403, request.head)
                    return
                }
                if (!validOrigin(request)) {
                    sendError(output, 403, request.head)
                    return
                }
                // Checked before routing so unknown methods get 405 for every path, including 404
                // paths.
                if (request.method !in setOf("GET", "HEAD", "POST")) {
                    sendError(output, 405, request.head, mapOf("Allow" to "GET, HEAD, POST"))
                    return
                }
                // An authenticated media GET replaces the 30-second watchdog with a 5-minute one
                // so longer transfers can finish; unauthenticated media requests keep 30 seconds
                // and route then answers them 401. authenticate runs again inside route.
                if (request.method == "GET" && request.path.startsWith("/media/") &&
                    authenticate(request)
                ) {
                    mediaDeadline?.cancel(false)
                    mediaDeadline = deadlines.schedule(
                        { try { socket.close() } catch (_: IOException) { } },
                        MEDIA_PLAYBACK_TIMEOUT_MINUTES.toLong(),
                        TimeUnit.MINUTES,
                    )
                }
                // The client IP text becomes the key for login rate limiting.
                route(request, socket.inetAddress.hostAddress ?: "unknown", output)
            }
        } catch (_: IOException) {
        } catch (_: Exception) {
            // Any other failure gets a best-effort 500; writing it can itself fail on a closed
            // socket, and that failure is ignored.
            try {
                sendError(socket.getOutputStream(), 500)
            } catch (_: Exception) {
            }
        } finally {
            // Both watchdogs are cancelled on every exit path, so no timer later closes a socket
            // that was already released.
            deadline?.cancel(false)
            mediaDeadline?.cancel(false)
            sockets.remove(socket)
            try {
                socket.close()
            } catch (_: IOException) {
            }
        }
    }

    private fun route(request: Request, address: String, output: OutputStream) {
        when (request.path) {
            "/" -> {
                // readMethod has already answered 405 when the method is not GET or HEAD.
                if (!readMethod(request, output)) return
                // 18 random bytes encode to 24 Base64 characters with no padding, since 18 is a
                // multiple of 3.
                val nonce = Base64.getEncoder().encodeToString(randomBytes(18))
                // Every __NONCE__ placeholder is replaced, covering both the style and script
                // tags, so they match the nonces in the policy below.
                val html = DASHBOARD.replace("__NONCE__", nonce)
                    .toByteArray(StandardCharsets.UTF_8)
                // This Content-Security-Policy replaces the default one that headers() sets,
                // because the extra map overwrites the key with the same name.
                respond(
                    output,
                    200,
                    "text/html; charset=utf-8",
                    html,
                    request.head,
                    mapOf(
                        "Content-Security-Policy" to
                            "default-src 'none'; script-src 'nonce-$nonce'; " +
                            "style-src 'nonce-$nonce'; connect-src 'self'; " +
                            "media-src 'self'; img-src 'self'; base-uri 'none'; " +
                            "frame-ancestors 'none'; form-action 'self'",
                    ),
                )
            }
            "/health" -> if (readMethod(request, output)) {
                // Health needs no authentication and reveals only a fixed body.
                json(output, """{"status":"ok"}""", request.head)
            }
            "/api/status", "/api/cameras", "/api/recordings" -> {
                if (!readMethod(request, output)) return
                if (!authenticate(request)) return unauthorized(output, request.head)
                // A failing data source becomes 500 instead of reaching handle's catch-all.
                val body = try {
                    when (request.path) {
                        "/api/status" -> data.statusJson()
                        "/api/cameras" -> data.camerasJson()
                        else -> data.recordingsJson()
                    }
                } catch (_: Exception) {
                    return sendError(output, 500, request.head)
                }
                // json replaces bodies over MAX_JSON_BYTES with 500.
                json(output, body, request.head)
            }
            "/api/recordings/page" -> {
                if (!readMethod(request, output)) return
                if (!authenticate(request)) return unauthorized(output, request.head)
                val page = try {
                    // Any parameter outside the five known names fails require, which throws
                    // IllegalArgumentException and produces 400; readRequest already limited the
                    // query to five parameters.
                    require(request.query.keys.all {
                        it in setOf("cameraId", "fromMs", "toMs", "limit", "cursor")
                    })
                    // Defaults to 100. For example limit=250 fails the range check and gets 400,
                    // and limit=0 does too.
                    val limit = request.query.longNumber("limit") ?: 100
                    require(limit in 1..200)
                    // The camera id and cursor pass through as decoded text; the time bounds are
                    // optional millisecond numbers.
                    val query = ArchiveQuery(
                        request.query["cameraId"],
                        request.query.longNumber("fromMs"),
                        request.query.longNumber("toMs"),
                        limit.toInt(),
                        request.query["cursor"],
                    )
                    data.recordingsPageJson(query)
                } catch (_: IllegalArgumentException) {
                    return sendError(output, 400, request.head)
                } catch (_: Exception) {
                    return sendError(output, 500, request.head)
                }
                // A null page from the data source means paging is unsupported there and becomes
                // 501.
                if (page == null) sendError(output, 501, request.head)
                else json(output, page, request.head)
            }
            "/api/login" -> {
                if (request.method != "POST") {
                    return sendError(output, 405, request.head, mapOf("Allow" to "POST"))
                }
                // The attempt is counted before the body is read, so malformed and wrong-token
                // requests both use up the per-address allowance.
                if (!allowLogin(address)) {
                    return sendError(output, 429, headers = mapOf("Retry-After" to "60"))
                }
                // Parameters and case are dropped, so "Application/JSON; charset=utf-8" becomes
                // "application/json".
                val mediaType = request.headers["content-type"]
                    ?.lowercase(Locale.ROOT)?.substringBefore(';')?.trim()
                if (mediaType != "application/json") return sendError(output, 415)
                // The body must be exactly {"token":"..."} with no whitespace and a value of 1 to
                // 256 characters that contains neither quote nor backslash; JSON.stringify in the
                // dashboard script produces this form.
                val match = LOGIN_JSON.matchEntire(
                    String(request.body, StandardCharsets.UTF_8),
                ) ?: return sendError(output, 400)
                if (!tokenMatches(match.groupValues[1])) return sendError(output, 401)
                // 32 random bytes give 64 hex characters, the exact shape sessionFrom accepts.
                val value = randomHex(32)
                synchronized(sessions) {
                    // Expired sessions are removed first, then the oldest are evicted until fewer
                    // than 16 remain, so at most 16 sessions exist after insertion.
                    pruneSessions()
                    while (sessions.size >= 16) sessions.remove(sessions.keys.first())
                    // The expiry is stored as an absolute monotonic time, 8 hours ahead.
                    sessions[value] = monotonicClock() + SESSION_NANOS
                }
                // The cookie's Max-Age of 28,800 seconds equals the 8-hour server-side lifetime.
                json(
                    output,
                    """{"authenticated":true}""",
                    headers = mapOf("Set-Cookie" to sessionCookie(value, 28_800)),
                )
            }
            "/api/logout" -> {
                if (request.method != "POST") {
                    return sendError(output, 405, request.head, mapOf("Allow" to "POST"))
                }
                // A valid bearer token without a cookie also passes and then removes no session.
                if (!authenticate(request)) return unauthorized(output, request.head)
                sessionFrom(request)?.let { synchronized(sessions) { sessions.remove(it) } }
                // An empty value with Max-Age=0 tells the browser to drop its cookie.
                json(
                    output,
                    """{"authenticated":false}""",
                    headers = mapOf("Set-Cookie" to sessionCookie("", 0)),
                )
            }
            else -> {
                if (!request.path.startsWith("/media/")) {
                    return sendError(output, 404, request.head)
                }
                if (!readMethod(request, output)) return
                if (!authenticate(request)) return unauthorized(output, request.head)
                // Only no query at all or exactly download=1 is accepted; download=0 or any extra
                // parameter gets 400.
                if (request.query.isNotEmpty() && request.query != mapOf("download" to "1")) {
                    return sendError(output, 400, request.head)
                }
                val recordingId = request.path.removePrefix("/media/")
                // The id must be a lowercase UUID-shaped string, so path separators and dots never
                // reach the data source.
                if (!recordingId.matches(RECORDING_ID)) return sendError(output, 404, request.head)
                val file = try {
                    // Lookup exceptions are treated like a missing recording and answered 404.
                    data.recordingFile(recordingId)
                } catch (_: Exception) {
                    null
                }
                // The result must be an existing regular file with an mp4 extension in any letter
                // case.
                if (file == null || !file.isFile || !file.extension.equals("mp4", true)) {
                    return sendError(output, 404, request.head)
                }
                streamFile(output, file, recordingId, request)
            }
        }
    }

    // Returns null when the parameter is absent. At most 15 digits always fits in a Long, so the
    // fallback throw is never reached for text that passes the regex; a non-digit value fails
    // require and becomes 400.
    private fun Map<String, String>.longNumber(name: String): Long? {
        val raw = this[name] ?: return null
        require(raw.matches(Regex("[0-9]{1,15}")))
        return raw.toLongOrNull() ?: throw IllegalArgumentException("Invalid number")
    }

    private fun streamFile(
        output: OutputStream,
        file: File,
        recordingId: String,
        request: Request,
    ) {
        // A file that disappears or cannot be opened between the lookup and this point is answered
        // 404.
        val raf = try {
            RandomAccessFile(file, "r")
        } catch (_: IOException) {
            return sendError(output, 404, request.head)
        }
        raf.use {
            val length = raf.length()
            val rangeHeader = request.headers["range"]
            // Only a single range of the form bytes=a-b is supported; parseRange returns null for
            // anything it cannot satisfy.
            val range = rangeHeader?.let { parseRange(it, length) }
            if (rangeHeader != null && range == null) {
                return sendError(
                    output,
                    416,
                    request.head,
                    mapOf(
                        "Content-Range" to "bytes */$length",
                        "Accept-Ranges" to "bytes",
                    ),
                )
            }
            // For a 1,000-byte file and "bytes=100-199", first is 100 and count is 100; without a
            // range the whole file is sent from offset 0.
            val first = range?.first ?: 0L
            val count = range?.let { it.last - it.first + 1 } ?: length
            // Only download=1 makes browsers save the file; the filename contains just the hex id.
            val disposition = if (request.query["download"] == "1") "attachment" else "inline"
            val extra = mutableMapOf(
                "Accept-Ranges" to "bytes",
                "Content-Disposition" to "$disposition; filename=\"recording-$recordingId.mp4\"",
            )
            if (range != null) extra["Content-Range"] = "bytes ${range.first}-${range.last}/$length"
            // Content-Length is the range size for 206 and the file size for 200.
            headers(output, if (range == null) 200 else 206, "video/mp4", count, extra)
            // HEAD sends the same headers, including Content-Length, but no body.
            if (!request.head) {
                raf.seek(first)
                val buffer = ByteArray(32 * 1024)
                var remaining = count
                while (remaining > 0) {
                    // Reads at most 32 KiB or what is left, whichever is smaller, so the loop
                    // never sends past the end of the range.
                    val read = raf.read(buffer, 0, minOf(buffer.size.toLong(), remaining).toInt())
                    // Stops if the file ends before count bytes have been read.
                    if (read < 0) break
                    output.write(buffer, 0, read)
                    remaining -= read
                }
            }
            output.flush()
        }
    }

    // Returns an inclusive range within the file, or null when the header is malformed or
    // unsatisfiable.
    private fun parseRange(value: String, length: Long): LongRange? {
        // An empty file has no satisfiable range, so any Range header on it gets 416.
        if (length == 0L) return null
        // Lists such as "bytes=0-1,5-6" do not match the pattern and get 416.
        val match = RANGE.matchEntire(value) ?: return null
        val startText = match.groupValues[1]
        val endText = match.groupValues[2]
        // A suffix range counts from the end: "bytes=-500" on 1,000 bytes gives 500..999, and a
        // suffix above the length is clamped to the whole file. "bytes=-0" and "bytes=-" yield
        // null.
        if (startText.isEmpty()) {
            val suffix = endText.toLongOrNull() ?: return null
            return if (suffix > 0) LongRange(maxOf(0, length - suffix), length - 1) else null
        }
        // Digits that overflow a Long fail toLongOrNull and yield null.
        val start = startText.toLongOrNull() ?: return null
        // An open end means end of file: "bytes=900-" on 1,000 bytes gives 900..999.
        val end = if (endText.isEmpty()) length - 1 else endText.toLongOrNull() ?: return null
        // An end past the file is clamped, so "bytes=900-5000" gives 900..999; a start at or
        // beyond the length, or an end before the start, yields null.
        return if (start < length && end >= start) LongRange(start, minOf(end, length - 1))
        else null
    }

    private fun authenticate(request: Request): Boolean {
        // When an Authorization header is present its result is final: a wrong bearer token fails
        // even if a valid session cookie is also sent.
        request.headers["authorization"]?.let { value ->
            return value.startsWith("Bearer ") &&
                tokenMatches(value.removePrefix("Bearer "))
        }
        val sessionId = sessionFrom(request) ?: return false
        // Expired sessions are pruned before the lookup, so an expired id is never accepted.
        return synchronized(sessions) {
            pruneSessions()
            sessions.containsKey(sessionId)
        }
    }

    // The length check rejects other sizes early. MessageDigest.isEqual takes time that depends
    // only on the array lengths, not on where the bytes first differ.
    private fun tokenMatches(candidate: String): Boolean =
        candidate.length == 64 &&
            MessageDigest.isEqual(token, candidate.toByteArray(StandardCharsets.US_ASCII))

    // Returns the session id only when exactly one vr_edge_session cookie is present; two copies
    // of it yield null.
    private fun sessionFrom(request: Request): String? {
        val cookie = request.headers["cookie"] ?: return null
        val values = cookie.split(';')
            .map(String::trim)
            .filter { it.startsWith("vr_edge_session=") }
        if (values.size != 1) return null
        // Splits at the first '=', so the value keeps everything after the cookie name.
        val value = values[0].substringAfter('=')
        // Only 64 lowercase hex characters are accepted, the same form randomHex(32) produces.
        return value.takeIf { it.matches(Regex("[a-f0-9]{64}")) }
    }

    // Callers must hold the sessions lock. Writing the test as now minus expiry at or above zero,
    // instead of comparing the two times directly, keeps it correct if the nanosecond counter
    // wraps.
    private fun pruneSessions() {
        val now = monotonicClock()
        sessions.entries.removeAll { now - it.value >= 0L }
    }

    // Each address gets a fixed one-minute window that starts at its first attempt; windows older
    // than a minute are removed for all addresses on every call.
    private fun allowLogin(address: String): Boolean = synchronized(attempts) {
        val now = monotonicClock()
        attempts.entries.removeAll {
            now - it.value.started >= TimeUnit.MINUTES.toNanos(1)
        }
        val window = attempts.getOrPut(address) {
            // When 256 addresses are already tracked, a new address is refused outright; the
            // return exits allowLogin from inside the inline lambda.
            if (attempts.size >= 256) return false
            AttemptWindow(now, 0)
        }
        // Every attempt is counted, refused ones included: the first ten in a window pass and the
        // eleventh gets 429 until the window expires.
        window.count++
        window.count <= 10
    }

    // Secure is added only when TLS is configured; SameSite=Strict keeps browsers from sending the
    // cookie on cross-site requests.
    private fun sessionCookie(value: String, age: Int): String =
        "vr_edge_session=$value; Path=/; Max-Age=$age; HttpOnly; SameSite=Strict" +
            if (tlsContext != null) "; Secure" else ""

    // The host must be in the allowed set, and a port, when given, must equal the bound port. For
    // example "localhost:8080" passes only when boundPort is 8080, while plain "localhost" passes
    // for any port.
    private fun validAuthority(value: String?): Boolean {
        if (value == null) return false
        val authority = parseAuthority(value) ?: return false
        return authority.first in hosts && (authority.second == null || authority.second == boundPort)
    }

    private fun validOrigin(request: Request): Boolean {
        // Requests without an Origin header pass; Host has already been checked by this point.
        val origin = request.headers["origin"] ?: return true
        return try {
            val uri = URI(origin)
            // The origin must use the scheme that matches the TLS mode and carry no user info,
            // path, query or fragment, and its authority must pass the same allowed-host check as
            // Host. "Origin: null" has no scheme and fails.
            if (!(uri.scheme == (if (tlsContext == null) "http" else "https") &&
                    uri.rawUserInfo == null && uri.rawPath.isNullOrEmpty() &&
                    uri.rawQuery == null && uri.rawFragment == null &&
                    validAuthority(uri.rawAuthority))
            ) return false
            // The origin must name the same host as the Host header, not just any allowed host.
            val requestAuthority = parseAuthority(request.headers["host"] ?: return false) ?: return false
            val originAuthority = parseAuthority(uri.rawAuthority ?: return false) ?: return false
            val defaultPort = if (tlsContext == null) 80 else 443
            originAuthority.first == requestAuthority.first &&
                (originAuthority.second ?: defaultPort) == (requestAuthority.second ?: defaultPort)
        } catch (_: Exception) {
            // A URISyntaxException or any other parsing error means the origin is rejected.
            false
        }
    }

    private fun readRequest(socket: Socket): Request {
        val input = socket.getInputStream()
        // A single deadline, 5 seconds from here, covers the request line, headers and body
        // together.
        val deadline = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(REQUEST_TIMEOUT_MS.toLong())
        // Counts every byte of the request line and headers, CRLFs included, against MAX_HEADERS;
        // going past 8,192 gives 431.
        var headerBytes = 0
        // Lines must end in CRLF. A bare LF is byte 10, which fails the printable check, so it
        // gives 400.
        fun readLine(): String {
            val line = ByteArrayOutputStream()
            while (true) {
                val value = nextByte(deadline, socket, input)
                // The connection closing before a line ends gives 400.
                if (value < 0) throw HttpFailure(400)
                headerBytes++
                if (headerBytes > MAX_HEADERS) throw HttpFailure(431)
                if (value == '\r'.code) {
                    if (nextByte(deadline, socket, input) != '\n'.code) throw HttpFailure(400)
                    headerBytes++
                    if (headerBytes > MAX_HEADERS) throw HttpFailure(431)
                    break
                }
                // Only printable ASCII from 32 to 126 is allowed, so tabs and any non-ASCII bytes
                // give 400.
                if (value < 32 || value > 126) throw HttpFailure(400)
                line.write(value)
            }
            return line.toString(StandardCharsets.US_ASCII.name())
        }

        // Exactly three parts separated by single spaces; double spaces produce empty parts and
        // fail the size check.
        val first = readLine().split(' ')
        if (first.size != 3 || first[2] !in setOf("HTTP/1.0", "HTTP/1.1") ||
            !first[0].matches(Regex("[A-Z]{1,16}"))
        ) throw HttpFailure(400)
        val target = first[1]
        val path = target.substringBefore('?')
        // Paths may not contain percent escapes, fragments or backslashes, and "//" at the start
        // is refused; the path may be at most 256 characters and the full target 1,280.
        if (!path.startsWith('/') || path.startsWith("//") ||
            path.any { it == '#' || it == '%' || it == '\\' } || path.length > 256 ||
            target.length > 1280
        ) throw HttpFailure(400)
        val query = if (target.contains('?')) {
            // A query string is accepted only on the archive page and media paths; any other path
            // with '?' gets 400.
            if (path != "/api/recordings/page" && !path.startsWith("/media/")) {
                throw HttpFailure(400)
            }
            val raw = target.substringAfter('?')
            // The raw query must be 1 to 1,024 characters, so a bare "?" with nothing after it
            // gives 400.
            if (raw.isEmpty() || raw.length > 1024 ||
                raw.any { it == '#' || it == '?' || it == '\\' }
            ) throw HttpFailure(400)
            val values = linkedMapOf<String, String>()
            for (part in raw.split('&')) {
                // Each part needs exactly one '=', and the size check before insertion stops at
                // five pairs. For example "a=1&&b=2" has an empty part with no '=' and gives 400.
                if (part.count { it == '=' } != 1 || values.size >= 5) throw HttpFailure(400)
                val name = part.substringBefore('=')
                // Names are 1 to 32 ASCII letters, and a repeated name gives 400 instead of either
                // value being used.
                if (!name.matches(Regex("[A-Za-z]{1,32}")) || values.containsKey(name)) {
                    throw HttpFailure(400)
                }
                val decoded = decodeQueryValue(part.substringAfter('='))
                // Decoded values must be 1 to 256 characters with no control characters, so
                // "cameraId=" with an empty value gives 400.
                if (decoded.isEmpty() || decoded.length > 256 ||
                    decoded.any(Character::isISOControl)
                ) throw HttpFailure(400)
                values[name] = decoded
            }
            values.toMap()
        } else emptyMap()
        val headers = mutableMapOf<String, String>()
        while (true) {
            val line = readLine()
            if (line.isEmpty()) break
            val separator = line.indexOf(':')
            // A separator at index 0 means an empty name, which gives 400; names must be token
            // characters up to 128 long.
            if (separator < 1 || !line.substring(0, separator).matches(HEADER_NAME)) {
                throw HttpFailure(400)
            }
            val name = line.substring(0, separator).lowercase(Locale.ROOT)
            // Names are compared in lower case, so "Host" and "host" on separate lines count as a
            // duplicate and give 400.
            if (headers.put(name, line.substring(separator + 1).trim()) != null) {
                throw HttpFailure(400)
            }
        }
        // Refusing Transfer-Encoding and Expect leaves Content-Length as the only way to frame a
        // body.
        if ("transfer-encoding" in headers || "expect" in headers) throw HttpFailure(400)
        val contentLength = headers["content-length"]?.let {
            // Up to 10 digits always fits in a Long, so "9999999999" parses and then gets 413
            // below.
            if (!it.matches(Regex("[0-9]{1,10}"))) throw HttpFailure(400)
            it.toLongOrNull() ?: throw HttpFailure(400)
        } ?: 0L
        if (contentLength > MAX_BODY) throw HttpFailure(413)
        // Only POST may carry a body; a GET with a nonzero Content-Length gives 400.
        if (first[0] != "POST" && contentLength != 0L) throw HttpFailure(400)
        // The body is read byte by byte under the same deadline; ending early gives 400.
        val body = ByteArray(contentLength.toInt()) {
            nextByte(deadline, socket, input).takeIf { bytes -> bytes >= 0 }?.toByte()
                ?: throw HttpFailure(400)
        }
        return Request(first[0], path, query, headers, body)
    }

    // Before each read the socket timeout is narrowed to the time left before the deadline, so no
    // single read can outlast it. For example 2.3 seconds left sets 2,300 ms, and 0.4 ms left
    // rounds down to 0 and is raised to 1.
    private fun nextByte(deadline: Long, socket: Socket, input: InputStream): Int {
        val remaining = deadline - System.nanoTime()
        // Past the deadline this throws the same exception a timed-out read would, which handle
        // answers with 408.
        if (remaining <= 0) throw SocketTimeoutException()
        socket.soTimeout = maxOf(1, TimeUnit.NANOSECONDS.toMillis(remaining).toInt())
        return input.read()
    }

    // Percent-decodes a query value: "%41" becomes "A" and '+' becomes a space. Other characters
    // are written as single bytes, which works because readLine has already limited the line to
    // printable ASCII.
    private fun decodeQueryValue(value: String): String {
        val output = ByteArrayOutputStream()
        var index = 0
        while (index < value.length) {
            when (val character = value[index++]) {
                '%' -> {
                    // An incomplete escape such as a trailing "%4" gives 400.
                    if (index + 2 > value.length) throw HttpFailure(400)
                    val hex = value.substring(index, index + 2)
                    if (!hex.all { it in "0123456789abcdefABCDEF" }) throw HttpFailure(400)
                    output.write(hex.toInt(16))
                    index += 2
                }
                '+' -> output.write(' '.code)
                else -> output.write(character.code)
            }
        }
        // Strict decoding rejects bytes that are not valid UTF-8, so a lone "%FF" gives 400
        // instead of turning into a replacement character.
        return try {
            StandardCharsets.UTF_8.newDecoder()
                .onMalformedInput(CodingErrorAction.REPORT)
                .onUnmappableCharacter(CodingErrorAction.REPORT)
                .decode(ByteBuffer.wrap(output.toByteArray()))
                .toString()
        } catch (_: Exception) {
            throw HttpFailure(400)
        }
    }

    private fun readMethod(request: Request, output: OutputStream): Boolean {
        // Allows GET and HEAD; anything else gets 405 with an Allow header.
        if (request.method != "GET" && !request.head) {
            sendError(output, 405, request.head, mapOf("Allow" to "GET, HEAD"))
            return false
        }
        return true
    }

    private fun unauthorized(output: OutputStream, head: Boolean) = sendError(
        output,
        401,
        head,
        mapOf("WWW-Authenticate" to "Bearer realm=\"daltaTra Edge\""),
    )

    // The body is {"error":"<reason>"}. The reason phrases contain no quotes, so the JSON needs no
    // escaping.
    private fun sendError(
        output: OutputStream,
        code: Int,
        head: Boolean = false,
        headers: Map<String, String> = emptyMap(),
    ) {
        val body = """{"error":"${reason(code)}"}""".toByteArray(StandardCharsets.UTF_8)
        respond(output, code, "application/json; charset=utf-8", body, head, headers)
    }

    private fun json(
        output: OutputStream,
        body: String,
        head: Boolean = false,
        headers: Map<String, String> = emptyMap(),
    ) {
        val encoded = body.toByteArray(StandardCharsets.UTF_8)
        // Bodies over 1 MiB once encoded are replaced by a 500; the extra headers are not sent
        // with that error.
        if (encoded.size > MAX_JSON_BYTES) return sendError(output, 500, head)
        respond(output, 200, "application/json; charset=utf-8", encoded, head, headers)
    }

    // For HEAD, Content-Length still states the body size but the body itself is not written.
    private fun respond(
        output: OutputStream,
        code: Int,
        contentType: String,
        body: ByteArray,
        head: Boolean,
        headers: Map<String, String>,
    ) {
        headers(output, code, contentType, body.size.toLong(), headers)
        if (!head) output.write(body)
        output.flush()
    }

    private fun headers(
        output: OutputStream,
        code: Int,
        contentType: String,
        length: Long,
        extra: Map<String, String>,
    ) {
        // A linked map keeps the headers in this order on the wire. Every response states
        // Connection: close, which matches handle closing the socket after a single exchange.
        val headers = linkedMapOf(
            "Content-Type" to contentType,
            "Content-Length" to length.toString(),
            "Connection" to "close",
            "Cache-Control" to "no-store",
            "X-Content-Type-Options" to "nosniff",
            "X-Frame-Options" to "DENY",
            "Referrer-Policy" to "no-referrer",
            "Permissions-Policy" to "camera=(), microphone=(), geolocation=()",
            "Content-Security-Policy" to "default-src 'none'; frame-ancestors 'none'; base-uri 'none'",
        )
        // An extra header with exactly the same name overrides the default, as the dashboard's
        // Content-Security-Policy does.
        headers.putAll(extra)
        val text = buildString {
            append("HTTP/1.1 $code ${reason(code)}\r\n")
            headers.forEach { (name, value) -> append("$name: $value\r\n") }
            append("\r\n")
        }
        // Header text is sent as US-ASCII, and a blank line ends the header block.
        output.write(text.toByteArray(StandardCharsets.US_ASCII))
    }

    private fun randomBytes(size: Int): ByteArray = ByteArray(size).also(random::nextBytes)
    // n random bytes give 2n lowercase hex characters; 32 bytes give 64.
    private fun randomHex(size: Int): String = randomBytes(size).joinToString("") {
        "%02x".format(it.toInt() and 0xFF)
    }

    // head is derived from the method, and the routing code uses it to send headers without a
    // body.
    private data class Request(
        val method: String,
        val path: String,
        val query: Map<String, String>,
        val headers: Map<String, String>,
        val body: ByteArray,
    ) { val head = method == "HEAD" }

    // started is fixed when the window opens; count changes only inside synchronized(attempts).
    private data class AttemptWindow(val started: Long, var count: Int)

    // Carries the HTTP status code that handle sends when request parsing stops.
    private class HttpFailure(val code: Int) : Exception()

    companion object {
        /**
         * The body limit is 2 KiB, which is enough for the login JSON with a 256-character token.
         */
        private const val MAX_BODY = 2 * 1024
        private const val MAX_JSON_BYTES = 1024 * 1024
        /**
         * The 8 KiB limit covers the request line as well as the headers.
         */
        private const val MAX_HEADERS = 8 * 1024
        /**
         * Used both for the request watchdog and for the read deadline inside readRequest.
         */
        private const val REQUEST_TIMEOUT_MS = 5_000
        private const val MEDIA_TRANSFER_TIMEOUT_SECONDS = 30
        private const val MEDIA_PLAYBACK_TIMEOUT_MINUTES = 5
        /**
         * Eight hours, the same lifetime as the cookie's Max-Age of 28,800 seconds.
         */
        private val SESSION_NANOS = TimeUnit.HOURS.toNanos(8)
        private val RECORDING_ID = Regex("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")
        /**
         * Either bound may be empty, so parseRange sees suffix ranges ("bytes=-500") and
         * open-ended ones ("bytes=900-").
         */
        private val RANGE = Regex("bytes=([0-9]*)-([0-9]*)")
        private val HEADER_NAME = Regex("[A-Za-z0-9!#$%&'*+.^_`|~-]{1,128}")
        /**
         * Group 1 captures the token; the whole body must match, with no whitespace or other
         * fields.
         */
        private val LOGIN_JSON = Regex("""\{"token":"([^"\\]{1,256})"\}""")

        /**
         * Both allowed hosts and parsed authorities go through this so they compare in the same
         * form.
         */
        private fun String.normalizeHost(): String =
            removePrefix("[").removeSuffix("]").lowercase(Locale.ROOT)

        /**
         * Splits a Host or Origin authority into a normalized host and an optional port, or
         * returns null. For example "[::1]:8443" gives ("::1", 8443) and "Example.com" gives
         * ("example.com", null).
         */
        private fun parseAuthority(value: String): Pair<String, Int?>? {
            // Rejects spaces and control characters, path or query characters, user info ('@'),
            // percent escapes and quotes before any splitting happens.
            if (value.isEmpty() || value.length > 300 ||
                value.any { it <= ' ' || it in "/\\?#@%\"" }
            ) return null
            val host: String
            val portText: String?
            if (value.startsWith('[')) {
                val end = value.indexOf(']')
                // end is -1 when no ']' exists and 1 for "[]"; both give null.
                if (end < 2) return null
                host = value.substring(1, end)
                // Bracketed hosts must contain a colon and use only hex digits, colons and dots, 2
                // to 45 characters.
                if (!host.contains(':') || !host.matches(Regex("[0-9A-Fa-f:.]{2,45}"))) return null
                val suffix = value.substring(end + 1)
                // After ']' only ":port" may follow, so "[::1]x" gives null.
                if (suffix.isNotEmpty() && !suffix.startsWith(':')) return null
                portText = suffix.takeIf(String::isNotEmpty)?.substring(1)
            } else {
                // An unbracketed IPv6 address has several colons and is rejected; it must be
                // written in brackets.
                if (value.count { it == ':' } > 1) return null
                host = value.substringBefore(':')
                if (!host.matches(Regex("[A-Za-z0-9.-]{1,253}"))) return null
                // "host:" yields an empty port text, which then fails the digit check and gives
                // null.
                portText = if (value.contains(':')) value.substringAfter(':') else null
            }
            val port = portText?.let {
                // Ports must be 1 to 5 digits in 1..65535, so ":0" and ":65536" both give null.
                if (!it.matches(Regex("[0-9]{1,5}"))) return null
                it.toIntOrNull()?.takeIf { n -> n in 1..65535 } ?: return null
            }
            return host.normalizeHost() to port
        }

        /**
         * Every thread from one factory gets the same name; daemon threads do not keep the JVM
         * alive.
         */
        private fun daemonFactory(name: String): ThreadFactory =
            ThreadFactory { Thread(it, name).apply { isDaemon = true } }

        /**
         * Any code not listed, 500 included, falls through to "Internal Server Error".
         */
        private fun reason(code: Int): String = when (code) {
            200 -> "OK"
            206 -> "Partial Content"
            400 -> "Bad Request"
            401 -> "Unauthorized"
            403 -> "Forbidden"
            404 -> "Not Found"
            405 -> "Method Not Allowed"
            408 -> "Request Timeout"
            413 -> "Content Too Large"
            415 -> "Unsupported Media Type"
            416 -> "Range Not Satisfiable"
            421 -> "Misdirected Request"
            429 -> "Too Many Requests"
            431 -> "Request Header Fields Too Large"
            501 -> "Not Implemented"
            else -> "Internal Server Error"
        }

        /**
         * A single page whose __NONCE__ placeholders route fills in per response. Its script posts
         * the token to /api/login, relies on the same-origin session cookie, and polls status and
         * cameras every 5 seconds while the page is visible. It pages the archive 100 items at a
         * time with a stack of previous cursors, and plays or downloads files through /media/<id>.
         * authGeneration is bumped on login and logout so responses that arrive later are ignored,
         * and each fetch aborts after 4.5 seconds.
         */
        private const val DASHBOARD = """<!doctype html>
<html lang="ru"><head><meta charset="utf-8"><meta name="viewport" content="width=device-width,initial-scale=1"><meta name="color-scheme" content="dark"><title>daltaTra · Android Edge</title>
<style nonce="__NONCE__">
:root{font-family:system-ui,-apple-system,"Segoe UI",sans-serif;color:#f0f2ed;background:#101312;font-synthesis:none}*{box-sizing:border-box}body{margin:0}button,input{font:inherit}button{cursor:pointer}button:focus-visible,input:focus-visible,video:focus-visible{outline:2px solid #d6fb78;outline-offset:4px}[hidden]{display:none!important}.shell{max-width:1320px;margin:auto;padding:30px 40px}.brand{font-weight:750;font-size:25px;letter-spacing:-1px}.brand span{color:#d6fb78}.tag{font-size:10px;letter-spacing:2px;color:#a4ada5;font-weight:600}.top{display:flex;align-items:center;justify-content:space-between;gap:24px;border-bottom:1px solid #303630;padding-bottom:24px}.tools{display:flex;gap:10px;align-items:center}.button{border:1px solid #3a4239;border-radius:10px;padding:11px 17px;background:#212720;color:#e9eee6}.button.primary{background:#d6fb78;color:#17200d;border-color:#d6fb78;font-weight:650}.button:disabled{opacity:.5;cursor:wait}.hero{margin:42px 0 24px}.eyebrow{color:#d6fb78;font-size:11px;letter-spacing:2px}h1{font-size:clamp(28px,4vw,42px);letter-spacing:-1.4px;line-height:1.15;margin:12px 0 14px}h2{font-size:18px;letter-spacing:-.3px;margin:0}p{color:#a6afa5;line-height:1.6;margin:8px 0}.muted{font-size:12px;color:#9ba59a}.login{max-width:560px;background:#1a1f19;border:1px solid #333c30;border-radius:18px;padding:26px}.login label{display:block;margin:20px 0 8px;font-size:13px}.login input{width:100%;background:#10150e;border:1px solid #49533e;border-radius:9px;padding:13px;color:#edf3e6;margin-bottom:16px}.login input:focus{border-color:#d6fb78}.error{color:#ffb7a8;min-height:22px;font-size:13px}.stats{display:grid;grid-template-columns:repeat(4,1fr);gap:14px;margin:26px 0}.stat{background:#1b201a;border:1px solid #30372c;border-radius:14px;padding:21px}.stat small{color:#9ca798;font-size:12px}.stat strong{display:block;font-size:30px;letter-spacing:-1px;margin:9px 0 2px}.section-head{display:flex;align-items:center;justify-content:space-between;margin:34px 0 16px}.camera-grid{display:grid;grid-template-columns:repeat(3,minmax(0,1fr));gap:14px}.camera{padding:20px;background:#1b201a;border:1px solid #30372c;border-radius:14px;min-width:0}.camera-title{font-size:15px;font-weight:650;overflow-wrap:anywhere}.chip{display:inline-block;color:#d6fb78;background:#2d371f;border-radius:6px;padding:4px 8px;font-size:11px;margin:14px 0 7px}.camera p{font-size:12px;overflow-wrap:anywhere}.archive{display:grid;grid-template-columns:minmax(0,1.12fr) minmax(0,1fr);gap:18px}.recordings{border:1px solid #30372c;border-radius:14px;max-height:480px;overflow:auto;background:#171c16}.recording{display:block;width:100%;text-align:left;padding:17px 20px;background:transparent;border:0;border-bottom:1px solid #30372c;color:inherit}.recording:hover,.recording.selected{background:#29331f}.recording strong{display:block;font-weight:550;font-size:14px;overflow-wrap:anywhere}.recording small{display:block;color:#a4af9d;font-size:11px;margin-top:6px}.player{border:1px solid #30372c;border-radius:14px;padding:18px;background:#171c16;align-self:start}.player video{width:100%;max-height:350px;background:#080b08;border-radius:8px}.empty{padding:30px;text-align:center;color:#909c89;font-size:13px}.statusline{display:flex;align-items:center;gap:8px;font-size:11px;color:#a8b69c}.dot{width:6px;height:6px;border-radius:100%;background:#d6fb78}.footer{border-top:1px solid #30372c;margin-top:40px;padding-top:20px;display:flex;justify-content:space-between;gap:20px;color:#7c8876;font-size:11px}.notice{background:#1b2315;border:1px solid #35452b;border-radius:10px;padding:13px 16px;font-size:12px;color:#afbd9e}.break{overflow-wrap:anywhere}@media(max-width:780px){.shell{padding:22px 18px}.stats{grid-template-columns:repeat(2,1fr)}.camera-grid{grid-template-columns:repeat(2,minmax(0,1fr))}.archive{grid-template-columns:1fr}.top{align-items:flex-start}.tools{flex-wrap:wrap;justify-content:flex-end}.button{padding:9px 12px}.hero{margin-top:30px}}@media(max-width:460px){.camera-grid{grid-template-columns:1fr}.tag{font-size:8px}.brand{font-size:22px}.statusline{display:none}.stat{padding:16px}.stat strong{font-size:26px}.footer{flex-direction:column}}
.archive-filters{display:grid;grid-template-columns:1fr 1fr 1fr auto;gap:12px;margin-bottom:16px;align-items:end}.archive-filters label{display:grid;gap:7px;font-size:12px;color:#a4af9d}.archive-filters select,.archive-filters input{width:100%;min-width:0;background:#171c16;color:#e9eee6;border:1px solid #49533e;border-radius:9px;padding:11px;font:inherit}.pager{display:flex;align-items:center;gap:14px;margin-top:16px;flex-wrap:wrap}.download{display:inline-block;text-decoration:none;margin-top:14px}select:focus-visible,a:focus-visible{outline:2px solid #d6fb78;outline-offset:4px}@media(max-width:780px){.archive-filters{grid-template-columns:1fr 1fr}}@media(max-width:460px){.archive-filters{grid-template-columns:1fr}}
</style></head><body><main class="shell"><header class="top"><div><div class="brand">video<span>Rex</span></div><div class="tag">ANDROID EDGE · LOCAL SERVER</div></div><div class="tools"><span class="statusline"><span class="dot"></span>Локальный доступ</span><button class="button" id="refresh" hidden>Обновить</button><button class="button" id="logout" hidden>Выйти</button></div></header>
<section class="hero"><div class="eyebrow">ВАШ СЕРВЕР НА ANDROID</div><h1>Камеры рядом.<br>Архив под контролем.</h1><p>Состояние записи и сохранённые фрагменты на этом устройстве.</p></section>
<form class="login" id="login"><h2>Вход на сервер</h2><p>Введите ключ доступа из приложения daltaTra Edge. Он не сохраняется в браузере.</p><label for="token">Ключ доступа</label><input id="token" type="password" autocomplete="off" spellcheck="false" minlength="64" maxlength="64" required aria-describedby="login-error"><button class="button primary" id="login-button" type="submit">Подключиться</button><div class="error" id="login-error" role="status" aria-live="polite"></div></form>
<section id="workspace" hidden><div class="notice">Прямой RTSP-просмотр доступен в Android-приложении. Здесь воспроизводятся завершённые записи MP4; незавершённые фрагменты появятся после сохранения.</div><div class="error" id="error" role="status" aria-live="polite"></div><div class="stats"><div class="stat"><small>Камеры</small><strong id="camera-count">—</strong><span class="muted">на этом устройстве</span></div><div class="stat"><small>Фрагменты архива</small><strong id="recording-count">—</strong><span class="muted">готовы к просмотру</span></div><div class="stat"><small>Объём архива</small><strong id="archive-bytes">—</strong><span class="muted">локальное хранилище</span></div><div class="stat"><small>Время работы</small><strong id="uptime">—</strong><span class="muted" id="server-state">—</span></div></div><div class="section-head"><h2>Состояние камер</h2><span class="muted" id="updated">—</span></div><div class="camera-grid" id="cameras"></div><div class="section-head"><h2>Архив</h2><span class="muted">Все сохранённые фрагменты · MP4</span></div><form id="archive-filters" class="archive-filters"><label>Камера<select id="archive-camera"><option value="">Все камеры</option></select></label><label>С (местное время браузера)<input id="archive-from" type="datetime-local"></label><label>До (не включая)<input id="archive-to" type="datetime-local"></label><button class="button primary" id="archive-search" type="submit">Найти</button></form><div class="muted" id="archive-summary" aria-live="polite"></div><div class="archive"><div class="recordings" id="recordings"></div><div class="player"><video id="video" controls preload="metadata" playsinline hidden></video><div class="empty" id="video-empty">Выберите фрагмент для просмотра</div><p class="break" id="video-title"></p><div class="muted" id="video-info"></div><a class="button download" id="download" hidden>Скачать MP4</a></div></div><div class="pager"><button class="button" id="archive-prev" disabled>Новее</button><span class="muted" id="archive-page">Страница 1</span><button class="button" id="archive-next" disabled>Старее</button><span class="muted">По 100 фрагментов. Обновление начинает просмотр с первой страницы.</span></div></section><footer class="footer"><span>daltaTra Edge · запись на Android</span><span>Доступ только к состоянию и архиву · сессия до 8 часов</span></footer></main>
<script nonce="__NONCE__">
'use strict';
const byId=id=>document.getElementById(id);let authenticated=false,busy=false,archiveBusy=false,selected=null,knownRecordings=[],authGeneration=0,archiveCursor=null,nextCursor=null,cursorHistory=[],archiveLoaded=false,activeFilters={},cameraNames=new Map();
const number=value=>typeof value==='number'&&Number.isFinite(value)?Math.max(0,value):0;
const size=value=>{let n=number(value),unit=0;const units=['Б','КБ','МБ','ГБ','ТБ'];while(n>=1024&&unit<4){n/=1024;unit++}return n.toLocaleString('ru-RU',{maximumFractionDigits:unit?1:0})+' '+units[unit]};
const duration=value=>{const n=Math.floor(number(value));return Math.floor(n/3600)+' ч '+Math.floor(n%3600/60)+' мин'};
const date=value=>{const d=new Date(number(value));return Number.isNaN(d.getTime())?'—':d.toLocaleString('ru-RU')};
function element(tag,cls,text){const node=document.createElement(tag);if(cls)node.className=cls;if(text!==undefined)node.textContent=String(text);return node}
function resetPlayer(){const video=byId('video');video.pause();video.removeAttribute('src');video.load();video.hidden=true;byId('video-empty').hidden=false;byId('video-title').textContent='';byId('video-info').textContent='';byId('download').hidden=true;byId('download').removeAttribute('href');selected=null}
function setAuthenticated(value){authenticated=value;byId('login').hidden=value;byId('workspace').hidden=!value;byId('refresh').hidden=!value;byId('logout').hidden=!value;if(!value){resetPlayer();archiveLoaded=false;archiveCursor=null;nextCursor=null;cursorHistory=[];knownRecordings=[];cameraNames.clear();byId('recordings').replaceChildren()}}
async function api(path,options){const response=await fetch(path,{...options,credentials:'same-origin',cache:'no-store',signal:AbortSignal.timeout(4500)});if(!response.ok){const message=response.status===401?(path==='/api/login'?'Ключ доступа не подходит.':'Введите ключ доступа для просмотра архива.'):response.status===429?'Слишком много попыток. Подождите минуту.':response.status===400&&path.startsWith('/api/recordings/page')?'Проверьте фильтры. После перезапуска сервера нажмите «Обновить», чтобы начать просмотр заново.':'Сервер не смог выполнить запрос ('+response.status+').';const error=new Error(message);error.status=response.status;throw error}return response.json()}
function updateCameraOptions(cameras){if(Array.isArray(cameras))for(const camera of cameras){if(typeof camera.id==='string')cameraNames.set(camera.id,camera.name||camera.id)}const select=byId('archive-camera'),value=select.value;select.replaceChildren(new Option('Все камеры',''));for(const [id,name] of cameraNames)select.add(new Option(name,id));select.value=cameraNames.has(value)?value:''}
function renderCameras(cameras){updateCameraOptions(cameras);const root=byId('cameras');root.replaceChildren();if(!Array.isArray(cameras)||!cameras.length){root.append(element('div','empty','Камеры ещё не добавлены в Android-приложении'));return}for(const camera of cameras){const card=element('article','camera');card.append(element('div','camera-title',camera.name||'Камера'),element('span','chip',camera.state||'неизвестно'),element('p','',camera.message||'Состояние обновляется приложением'),element('p','muted','Принято: '+size(camera.bytes)));root.append(card)}}
function chooseRecording(item){if(!/^[A-Za-z0-9_-]{1,96}$/.test(String(item.id)))return;selected=item.id;const video=byId('video');video.src='/media/'+item.id;video.hidden=false;byId('video-empty').hidden=true;byId('video-title').textContent=item.cameraName||item.cameraId||'Запись';byId('video-info').textContent=date(item.startedAtMs)+' · '+size(item.bytes);const download=byId('download');download.href='/media/'+item.id+'?download=1';download.download='recording-'+item.id+'.mp4';download.hidden=false;renderRecordings(knownRecordings)}
function renderRecordings(items){knownRecordings=Array.isArray(items)?items:[];const root=byId('recordings');root.replaceChildren();if(!knownRecordings.length){root.append(element('div','empty','В этом интервале нет сохранённых фрагментов'));return}for(const item of knownRecordings){const button=element('button','recording'+(selected===item.id?' selected':''));button.type='button';button.append(element('strong','',item.cameraName||item.cameraId||'Запись'),element('small','',date(item.startedAtMs)+' · '+Math.round(number(item.durationMs)/1000)+' с · '+size(item.bytes)));button.addEventListener('click',()=>chooseRecording(item));root.append(button)}}
function updatePager(){byId('archive-prev').disabled=archiveBusy||!cursorHistory.length;byId('archive-next').disabled=archiveBusy||!nextCursor;byId('archive-search').disabled=archiveBusy;byId('archive-page').textContent='Страница '+(cursorHistory.length+1)}
function readFilters(){const result={};const camera=byId('archive-camera').value;if(camera)result.cameraId=camera;for(const [id,key] of [['archive-from','fromMs'],['archive-to','toMs']]){const value=byId(id).value;if(value){const time=new Date(value).getTime();if(!Number.isFinite(time)||time<=0)throw new Error('Укажите корректное время.');result[key]=String(time)}}if(result.fromMs&&result.toMs&&Number(result.fromMs)>=Number(result.toMs))throw new Error('Начало интервала должно быть раньше окончания.');return result}
async function loadArchive(cursor,history,filters){if(archiveBusy)return;archiveBusy=true;updatePager();const generation=authGeneration;try{const parameters=new URLSearchParams({...filters,limit:'100'});if(cursor)parameters.set('cursor',cursor);const page=await api('/api/recordings/page?'+parameters);if(generation!==authGeneration)return;if(!page||!Array.isArray(page.items)||!(page.nextCursor===null||typeof page.nextCursor==='string'))throw new Error('Сервер вернул некорректную страницу архива.');archiveCursor=cursor;cursorHistory=history;activeFilters=filters;nextCursor=page.nextCursor;archiveLoaded=true;updateCameraOptions(page.cameras);renderRecordings(page.items);byId('archive-summary').textContent='Показано '+page.items.length+' фрагментов. Новые записи доступны после обновления; старые удаляются по сроку хранения.';byId('error').textContent=''}catch(error){if(generation!==authGeneration)return;if(error.status===401)setAuthenticated(false);byId('error').textContent=error.message||'Не удалось загрузить архив.'}finally{archiveBusy=false;updatePager()}}
async function refresh(silent=false,resetArchive=false){if(busy)return;busy=true;const generation=authGeneration;byId('refresh').disabled=true;if(!authenticated)byId('login-button').disabled=true;try{const [status,cameras]=await Promise.all([api('/api/status'),api('/api/cameras')]);if(generation!==authGeneration)return;setAuthenticated(true);byId('camera-count').textContent=String(number(status.cameraCount));byId('recording-count').textContent=String(number(status.recordingCount));byId('archive-bytes').textContent=size(status.archiveBytes);byId('uptime').textContent=duration(status.uptimeSeconds);byId('server-state').textContent=status.running?'Служба работает':'Служба остановлена';byId('updated').textContent='Обновлено '+new Date().toLocaleTimeString('ru-RU');renderCameras(cameras);if(resetArchive||!archiveLoaded)await loadArchive(null,[],readFilters())}catch(error){if(generation!==authGeneration)return;if(error.status===401)setAuthenticated(false);if(!(silent===true&&error.status===401))(authenticated?byId('error'):byId('login-error')).textContent=error.message||'Нет связи с сервером.'}finally{busy=false;byId('refresh').disabled=false;byId('login-button').disabled=false}}
byId('archive-filters').addEventListener('submit',event=>{event.preventDefault();try{const filters=readFilters();resetPlayer();loadArchive(null,[],filters)}catch(error){byId('error').textContent=error.message}});
byId('archive-next').addEventListener('click',()=>{if(nextCursor)loadArchive(nextCursor,[...cursorHistory,archiveCursor],activeFilters)});
byId('archive-prev').addEventListener('click',()=>{if(cursorHistory.length)loadArchive(cursorHistory[cursorHistory.length-1],cursorHistory.slice(0,-1),activeFilters)});
byId('login').addEventListener('submit',async event=>{event.preventDefault();authGeneration++;byId('login-button').disabled=true;byId('login-error').textContent='';const token=byId('token').value;byId('token').value='';try{await api('/api/login',{method:'POST',headers:{'Content-Type':'application/json'},body:JSON.stringify({token})});setAuthenticated(true);await refresh()}catch(error){setAuthenticated(false);byId('login-error').textContent=error.message||'Не удалось подключиться.'}finally{byId('login-button').disabled=false}});
byId('logout').addEventListener('click',async()=>{authGeneration++;byId('logout').disabled=true;try{await api('/api/logout',{method:'POST'})}catch(error){if(error.status!==401){byId('error').textContent=error.message;return}}finally{byId('logout').disabled=false}setAuthenticated(false);byId('login-error').textContent='Вы вышли из системы.'});byId('refresh').addEventListener('click',()=>refresh(false,true));byId('video').addEventListener('error',()=>{if(selected)byId('video-info').textContent='Не удалось воспроизвести запись: проверьте доступ, наличие файла и поддержку кодека браузером.'});setInterval(()=>{if(authenticated&&!document.hidden)refresh()},5000);document.addEventListener('visibilitychange',()=>{if(authenticated&&!document.hidden)refresh()});refresh(true);
</script></body></html>"""
    }
}
