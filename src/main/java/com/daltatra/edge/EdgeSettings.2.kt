package com.daltatra.edge

import java.io.ByteArrayOutputStream
import java.io.InputStream

fun InputStream.readBytesBounded(limit: Int): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(8192)
    while (true) {
        val read = read(buffer)
        if (read < 0) break
        // Checked before writing, so at most limit bytes are buffered; a stream of exactly limit
        // bytes passes.
        require(output.size() + read <= limit) { "Файл превышает допустимый размер." }
        output.write(buffer, 0, read)
    }
    return output.toByteArray()
}
