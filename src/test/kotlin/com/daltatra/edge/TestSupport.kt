/*
 * Provides helpers shared by the Robolectric tests: a throwaway TLS keystore, free ports, and
 * archive writes. It also starts and stops EdgeService through its intents, and runs a loop that
 * idles the main looper while polling a condition.
 */
package com.daltatra.edge

import android.content.Intent
import android.os.Looper
import java.io.File
import java.net.ServerSocket
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

/** A PKCS#12 with one server key for CN=127.0.0.1, made by the JDK's keytool. */
internal fun keytoolPkcs12(directory: File, password: String): File {
    // The nanoTime in the name keeps several stores in one directory from overwriting each other.
    val file = File(directory, "server-${System.nanoTime()}.p12")
    val keytool = File(System.getProperty("java.home"), "bin/keytool").path
    val process = ProcessBuilder(keytool, "-genkeypair", "-alias", "edge", "-keyalg", "EC", "-groupname", "secp256r1",
        "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "30", "-storetype", "PKCS12",
        "-keystore", file.path, "-storepass", password, "-keypass", password).redirectErrorStream(true).start()
    // On a non-zero exit, the failure message is keytool's own output, with stderr merged in by
    // redirectErrorStream.
    check(process.waitFor() == 0) { process.inputStream.bufferedReader().readText() }
    return file
}

/**
 * Binds an ephemeral port and frees it at once, so the port is only likely, not certain, to stay
 * free until it is used.
 */
internal fun freePort(): Int = ServerSocket(0).use { it.localPort }

/** Writes a finished recording of the given bytes through the archive's own begin/beforeWrite/finish. */
internal fun RecordingArchive.record(camera: EdgeCamera, bytes: ByteArray, durationMs: Long = 30_000): RecordingRecord {
    val pending = begin(camera)
    beforeWrite(pending, bytes.size)
    pending.file.writeBytes(bytes)
    return finish(pending, durationMs)
}

/** Hands START to a new EdgeService as the host does (Robolectric only records startForegroundService). */
internal fun startEdgeService(): ServiceController<EdgeService> =
    Robolectric.buildService(EdgeService::class.java, Intent().setAction(EdgeService.ACTION_START)).create().startCommand(0, 1)

/** The STOP action reaches the running instance, as Android routes it. */
internal fun ServiceController<EdgeService>.stopAction() =
    withIntent(Intent().setAction(EdgeService.ACTION_STOP)).startCommand(0, 2)

/** Runs the main looper until the condition holds or the time is up. */
internal fun idleUntil(timeoutMs: Long, condition: () -> Boolean): Boolean {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < deadline) {
        // Runs the tasks posted to the main looper so far, so main-thread work makes progress
        // between checks.
        shadowOf(Looper.getMainLooper()).idle()
        if (condition()) return true
        Thread.sleep(20)
    }
    // One last check after the deadline means a condition met during the final sleep still counts.
    return condition()
}
