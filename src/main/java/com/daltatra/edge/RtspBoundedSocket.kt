/*
 * Wraps an already connected endpoint Socket so that only its input is replaced by an
 * RtspBoundedInputStream, while output, timeouts and state queries go straight through to the
 * endpoint.
 */
package com.daltatra.edge

import java.io.InputStream
import java.io.OutputStream
import java.net.Socket

/**
 * The socket the RTSP client talks through: reads pass RtspBoundedInputStream's checks, writes go
 * straight to the endpoint, and closing it closes the endpoint, which ends the client's execute().
 */
internal class RtspBoundedSocket(private val endpoint: Socket) : Socket() {
    /**
     * Lazy, so every getInputStream call returns the same wrapper and its checks see the whole
     * byte stream rather than pieces of it.
     */
    private val input by lazy { RtspBoundedInputStream(endpoint.getInputStream()) }

    override fun getInputStream(): InputStream = input
    override fun getOutputStream(): OutputStream = endpoint.getOutputStream()
    override fun isConnected(): Boolean = endpoint.isConnected
    override fun isClosed(): Boolean = endpoint.isClosed
    override fun setSoTimeout(timeout: Int) { endpoint.soTimeout = timeout }
    override fun getSoTimeout(): Int = endpoint.soTimeout

    @Synchronized
    override fun close() {
        endpoint.close()
        super.close()
    }
}
