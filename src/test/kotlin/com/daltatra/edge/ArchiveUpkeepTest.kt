/*
 * Drives RecordingArchive with a clock the test controls. It checks that quota and retention evict
 * the oldest recordings first, and that reopening a directory keeps only recordings whose video
 * and index both survive intact.
 */
package com.daltatra.edge

import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test

class ArchiveUpkeepTest {
    /**
     * 86,400,000 ms per day.
     */
    private val day = 24L * 60 * 60_000
    private val camera = EdgeCamera("cam1", "Вход", "rtsp://127.0.0.1:9/a")

    @Test fun quotaThenRetentionRemoveTheOldestRecords() {
        val directory = Files.createTempDirectory("archive").toFile()
        var now = 1_700_000_000_000L
        val archive = RecordingArchive(directory, now = { now })
        // Three 100 MiB segments (sparse files), one a day.
        val ids = (0..2).map { index ->
            now = 1_700_000_000_000L + index * day
            val pending = archive.begin(camera)
            archive.beforeWrite(pending, 1)
            // setLength makes a 104,857,600-byte (100 MiB) file without writing data.
            RandomAccessFile(pending.file, "rw").use { it.setLength(100L * 1024 * 1024) }
            archive.finish(pending, 30_000).id
        }
        archive.configure(RecordingArchive.MIN_QUOTA, 7)
        // list() returns newest first, so reversing it gives ids[1], ids[2].
        assertEquals(ids.drop(1), archive.list().map { it.id }.reversed())
        assertFalse(File(directory, "${ids[0]}.mp4").exists())
        // At day 8 plus 30 minutes, ids[1] (day 1) is over 7 days old, while ids[2] (day 2) is 6
        // days and 30 minutes old.
        now = 1_700_000_000_000L + 8 * day + 30 * 60_000
        archive.maintain()
        assertEquals(listOf(ids[2]), archive.list().map { it.id })
        assertEquals(100L * 1024 * 1024, archive.totalBytes())
    }

    @Test fun reopenedArchiveKeepsOnlyCompletePairs() {
        val directory = Files.createTempDirectory("archive").toFile()
        val first = RecordingArchive(directory)
        val kept = first.record(camera, ByteArray(500) { 1 })
        val truncated = first.record(camera, ByteArray(500) { 2 })
        // Shrinks the video to 10 bytes so it no longer matches what was recorded.
        File(directory, truncated.fileName).writeBytes(ByteArray(10))
        val unindexed = first.record(camera, ByteArray(500) { 3 })
        File(directory, "${unindexed.id}.idx").delete()
        // begin without finish leaves a partial recording for the reopened archive to remove.
        first.begin(camera)
        val reopened = RecordingArchive(directory)
        assertEquals(listOf(kept.id), reopened.list().map { it.id })
        assertEquals(500L, reopened.totalBytes())
        // Partial files and videos without a verified index are deleted.
        assertEquals(listOf("${kept.id}.mp4"), directory.list()!!.filter { !it.endsWith(".idx") })
        assertEquals(null, reopened.file(truncated.id))
    }
}
