/*
 * Stores video segments as UUID-named .mp4 files inside one canonical directory, each paired with
 * a small binary .idx file. At construction it rebuilds an in-memory index from the pairs that
 * pass verification. A recording moves through begin, a beforeWrite reservation per sample, and
 * then finish or abandon; finish renames the .part file to .mp4 before writing the index, so only
 * complete pairs survive a restart. Every reservation runs throttled retention and then evicts the
 * oldest records until the quota and free-space reserve fit. Queries page newest-first with
 * cursors bound to this instance, a publication watermark and the query's filters.
 */
package com.daltatra.edge

import android.content.Context
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.security.MessageDigest
import java.util.Base64
import java.util.PriorityQueue
import java.util.UUID

/**
 * availableBytes and now are injectable suppliers that are called afresh at every check; by
 * default they read the directory's usable space and the wall clock.
 */
class RecordingArchive(
    directory: File,
    private val availableBytes: () -> Long = { directory.usableSpace },
    private val now: () -> Long = { System.currentTimeMillis() },
) {
    constructor(context: Context) : this(File(context.noBackupFilesDir, "edge-archive"))

    // All path checks compare against this canonical directory, so every file the archive touches
    // must sit directly inside it.
    private val root = directory.canonicalFile
    // Keyed by record id; iteration follows load order first, then publication order.
    private val records = linkedMapOf<String, RecordingRecord>()

    // Publication order numbers let a cursor freeze the set of records its query
    // saw; the per-instance epoch rejects cursors issued by an earlier instance.
    private val publicationOrder = linkedMapOf<String, Long>()
    private val cursorEpoch = UUID.randomUUID().toString()
    // Recordings between begin and finish or abandon, keyed by id; begin allows at most four.
    private val active = linkedMapOf<String, Pending>()
    private var quotaBytes = 4L * 1024 * 1024 * 1024
    private var retentionDays = 7
    // Only ever incremented, once per published record; it is also the highest watermark a cursor
    // may carry.
    private var published = 0L
    // Counts indexed records only; usedBytes adds the active recordings separately.
    private var closedBytes = 0L
    private var nextRetentionCheck = 0L

    init {
        // The symlink test runs on the path as given, before canonicalization would resolve it.
        require(!Files.isSymbolicLink(directory.toPath())) { "Archive directory must not be a symbolic link" }
        if (!root.isDirectory && !root.mkdirs()) throw IOException("Archive directory unavailable")
        // Leftover partial files are discarded; only verified completed pairs
        // return to the index.
        root.listFiles()?.forEach { if (OWN_PART.matches(it.name) || OWN_TEMP.matches(it.name)) safeDelete(it) }
        // Indexes that fail to parse, or whose video is missing or has a different length, are
        // skipped.
        root.listFiles()?.filter { OWN_INDEX.matches(it.name) }?.forEach { index ->
            runCatching { readIndex(index) }.getOrNull()?.takeIf {
                safeFile(it.fileName)?.let { p -> p.isFile && p.length() == it.bytes } == true
            }?.let {
                records[it.id] = it
                publicationOrder[it.id] = ++published
                closedBytes += it.bytes
            }
        }
        // Videos with no accepted index are deleted, including one renamed by finish before its
        // index was written.
        root.listFiles()?.filter { OWN_VIDEO.matches(it.name) && !records.containsKey(it.name.removeSuffix(".mp4")) }
            ?.forEach(::safeDelete)
    }

    @Synchronized fun configure(quotaBytes: Long, retentionDays: Int) {
        require(quotaBytes in MIN_QUOTA..MAX_QUOTA) { "Archive quota must be 256 MiB–1 TiB" }
        require(retentionDays in 1..<366) { "Retention must be 1–365 days" }
        this.quotaBytes = quotaBytes
        this.retentionDays = retentionDays
        maintain()
    }

    // Newest start time first; ties go to the larger id.
    @Synchronized fun list(): List<RecordingRecord> = records.values.sortedWith(RECORD_ORDER)

    @Synchronized fun totalBytes(): Long = closedBytes

    // When a camera id appears with several names, the record later in the map's order supplies
    // the name.
    @Synchronized fun cameras(): List<Pair<String, String>> =
        records.values.associate { it.cameraId to it.cameraName }.entries
            .sortedBy { it.value }.map { it.key to it.value }

    @Synchronized fun count(): Int = records.size

    @Synchronized fun query(query: ArchiveQuery = ArchiveQuery()): ArchivePage {
        // The fingerprint binds a cursor to its filters; the length prefix keeps a null camera
        // ("-1::") apart from an empty one ("0::"), so camera "cam1" with no times hashes
        // "4:cam1:null:null".
        val fingerprint = MessageDigest.getInstance("SHA-256")
            .digest("${query.cameraId?.length ?: -1}:${query.cameraId.orEmpty()}:${query.fromMs}:${query.toMs}".toByteArray(StandardCharsets.UTF_8))
            .joinToString("") { "%02x".format(it.toInt() and 0xff) }
        var watermark = published
        var after: Pair<Long, String>? = null
        query.cursor?.let { encoded ->
            val parts = String(Base64.getUrlDecoder().decode(encoded), StandardCharsets.US_ASCII).split(':')
            require(parts.size == 5 && parts[0] == cursorEpoch && parts[4] == fingerprint) {
                "Expired or mismatched cursor"
            }
            // Records published after the first page get numbers above the watermark and stay
            // hidden, so later pages see the same set.
            watermark = parts[1].toLongOrNull()?.takeIf { it in 0..published }
                ?: throw IllegalArgumentException("Invalid cursor watermark")
            val startedAt = parts[2].toLongOrNull()?.takeIf { it > 0 } ?: throw IllegalArgumentException("Invalid cursor time")
            require(ID.matches(parts[3])) { "Invalid cursor id" }
            after = startedAt to parts[3]
        }
        // The reversed order keeps the worst retained record at the head of the
        // bounded heap, so it can be evicted when a better one arrives.
        val bounded = PriorityQueue<RecordingRecord>(query.limit + 1, RECORD_ORDER.reversed())
        // A record matches a time window when it overlaps it: it must end after fromMs and start
        // before toMs.
        records.values.forEach { record ->
            val matches = publicationOrder.getValue(record.id) <= watermark &&
                (query.cameraId == null || record.cameraId == query.cameraId) &&
                (query.fromMs == null || record.startedAtMs + record.durationMs > query.fromMs) &&
                (query.toMs == null || record.startedAtMs < query.toMs)
            // Keeps only records after the cursor in RECORD_ORDER; for a cursor at start 1000 with
            // id B, a record at 1000 qualifies only if its id sorts below B.
            val beforeCursor = after == null || record.startedAtMs < after.first ||
                (record.startedAtMs == after.first && record.id < after.second)
            if (matches && beforeCursor) {
                /**
                 * The single row beyond the limit only shows whether another page exists.
                 */
                if (bounded.size < query.limit + 1) bounded += record
                else if (RECORD_ORDER.compare(record, bounded.peek()) < 0) { bounded.poll(); bounded += record }
            }
        }
        val rows = bounded.sortedWith(RECORD_ORDER)
        val items = rows.take(query.limit)
        // The cursor names the last returned item, so the next page begins with the extra row.
        val next = rows.takeIf { it.size > query.limit }?.let {
            val cursor = items.last()
            Base64.getUrlEncoder().withoutPadding().encodeToString(
                "$cursorEpoch:$watermark:${cursor.startedAtMs}:${cursor.id}:$fingerprint".toByteArray(StandardCharsets.US_ASCII),
            )
        }
        return ArchivePage(items, next)
    }

    @Synchronized fun file(id: String): File? =
        records[id]?.let { record -> safeFile(record.fileName)?.takeIf { it.isFile && it.length() == record.bytes } }

    // makeRoom reserves INDEX_RESERVE before the recording joins active; from then on usedBytes
    // counts that reserve until finish or abandon.
    @Synchronized internal fun begin(camera: EdgeCamera): Pending {
        check(active.size < 4) { "Recording channel limit reached" }
        require(camera.id.length in 1..128)
        require(camera.name.length in 1..160)
        makeRoom(INDEX_RESERVE)
        val id = UUID.randomUUID().toString()
        val file = safeFile("$id.part") ?: throw IOException("Invalid archive path")
        check(file.createNewFile()) { "Recording file already exists" }
        return Pending(id, camera.id, camera.name, now(), file).also { active[id] = it }
    }

    // Called before each sample is written; the bytes are added to payloadBytes only after
    // makeRoom has found room, evicting old records if needed.
    @Synchronized internal fun beforeWrite(pending: Pending, bytes: Int) {
        check(active[pending.id] === pending) { "Recording is closed" }
        require(bytes in 1..MAX_SAMPLE_BYTES)
        if (pending.payloadBytes + bytes > MAX_SEGMENT_BYTES) throw IOException("Segment size limit reached")
        makeRoom(bytes.toLong())
        pending.payloadBytes += bytes
    }

    @Synchronized internal fun finish(pending: Pending, durationMs: Long): RecordingRecord {
        check(active[pending.id] === pending); require(durationMs in 1..MAX_SEGMENT_DURATION_MS)
        val actualBytes = pending.file.length()
        // The length is read from disk and may exceed MAX_SEGMENT_BYTES by at most 524,288 bytes.
        if (actualBytes <= 0 || actualBytes > MAX_SEGMENT_BYTES + 524_288) throw IOException("Invalid recording size")
        // Syncs the contents to storage before the rename exposes the file as a video.
        FileOutputStream(pending.file, true).use { it.fd.sync() }
        val video = safeFile("${pending.id}.mp4") ?: throw IOException("Invalid archive path")
        val record = RecordingRecord(pending.id, pending.cameraId, pending.cameraName, pending.startedAtMs, durationMs, actualBytes, video.name)
        // The .mp4 exists before its index, so a crash between these steps leaves an orphan that
        // the next startup deletes.
        Files.move(pending.file.toPath(), video.toPath(), StandardCopyOption.ATOMIC_MOVE)
        try {
            writeIndex(record)
            records[record.id] = record
            publicationOrder[record.id] = ++published
            closedBytes += record.bytes
            active.remove(pending.id)
            maintain()
            return record
        } catch (e: Exception) {
            safeDelete(video); active.remove(pending.id); throw e
        }
    }

    @Synchronized internal fun abandon(pending: Pending) {
        // The identity check turns repeated or stale calls into no-ops.
        if (active.remove(pending.id) === pending) safeDelete(pending.file)
    }

    @Synchronized fun maintain() {
        // With 7 days the cutoff is now minus 604,800,000 ms; a record expires once its end, not
        // its start, falls before it.
        val oldest = now() - retentionDays * 24L * 60 * 60_000
        records.values.filter { it.startedAtMs + it.durationMs < oldest }.forEach(::remove)
        // makeRoom skips retention for the next 60 seconds, while trim still runs on every
        // reservation.
        nextRetentionCheck = now() + 60_000
        trim(0)
    }

    private fun makeRoom(incoming: Long) {
        // Throttle retention only; quota and the free-space reserve are
        // enforced before every reservation.
        if (now() >= nextRetentionCheck) maintain()
        trim(incoming)
        if (usedBytes() + incoming > quotaBytes || availableBytes() < FREE_RESERVE + incoming) {
            throw IOException("Archive quota or free-space reserve reached")
        }
    }

    // Each active recording counts the larger of its reserved and written bytes, plus the index
    // reserve.
    private fun usedBytes(): Long = totalBytes() + active.values.sumOf {
        maxOf(it.payloadBytes, it.file.length()) + INDEX_RESERVE
    }

    // Removes records oldest first and rechecks both limits after each one; if the limits still
    // fail once no records remain, it returns and makeRoom throws.
    private fun trim(incoming: Long) {
        if (usedBytes() + incoming <= quotaBytes && availableBytes() >= FREE_RESERVE + incoming) return
        for (record in records.values.sortedBy { it.startedAtMs }) {
            if (usedBytes() + incoming <= quotaBytes && availableBytes() >= FREE_RESERVE + incoming) break
            remove(record)
        }
    }

    // A record leaves the index only if its video is already gone or is deleted now; if deletion
    // fails, its bytes stay counted.
    private fun remove(record: RecordingRecord) {
        val video = safeFile(record.fileName) ?: return
        if (!video.exists() || safeDelete(video)) {
            safeFile("${record.id}.idx")?.let(::safeDelete)
            records.remove(record.id); publicationOrder.remove(record.id); closedBytes -= record.bytes
        }
    }

    // Returns null for any name outside the archive's naming pattern, for a symbolic link, or for
    // a canonical parent other than the root.
    private fun safeFile(name: String): File? {
        if (!OWN_NAME.matches(name)) return null
        val file = File(root, name)
        return file.takeIf { !Files.isSymbolicLink(it.toPath()) && it.canonicalFile.parentFile == root.canonicalFile }
    }

    // Deletes only a file that equals the path safeFile builds from its name.
    private fun safeDelete(file: File): Boolean =
        safeFile(file.name)?.takeIf { it == file }?.delete() == true

    // The index is written to a temp file, synced and renamed atomically, so readers see either no
    // index or a complete one.
    private fun writeIndex(record: RecordingRecord) {
        val temp = safeFile("${record.id}.idx.tmp") ?: throw IOException("Invalid index path")
        val index = safeFile("${record.id}.idx") ?: throw IOException("Invalid index path")
        try {
            FileOutputStream(temp).use {
                DataOutputStream(it).run {
                    writeInt(INDEX_VERSION); writeUTF(record.id); writeUTF(record.cameraId); writeUTF(record.cameraName)
                    writeLong(record.startedAtMs); writeLong(record.durationMs); writeLong(record.bytes); flush()
                }
                it.fd.sync()
            }
            Files.move(temp.toPath(), index.toPath(), StandardCopyOption.ATOMIC_MOVE)
        } finally { safeDelete(temp) }
    }

    // Throws unless the file holds 1 to 4096 bytes, its name matches the stored id and every field
    // is within the archive's limits; startup then skips that index.
    private fun readIndex(index: File): RecordingRecord {
        require(index == safeFile(index.name) && index.length() in 1L..4096L)
        return DataInputStream(index.inputStream()).use { stream ->
            require(stream.readInt() == INDEX_VERSION)
            val id = stream.readUTF(); val cameraId = stream.readUTF(); val cameraName = stream.readUTF()
            val startedAtMs = stream.readLong(); val durationMs = stream.readLong(); val bytes = stream.readLong()
            require(index.name == "$id.idx" && ID.matches(id) && cameraId.length in 1..128 && cameraName.length in 1..160 &&
                startedAtMs > 0 && durationMs in 1..MAX_SEGMENT_DURATION_MS && bytes in 1..MAX_SEGMENT_BYTES + 524_288)
            require(stream.read() == -1) // reject trailing data
            RecordingRecord(id, cameraId, cameraName, startedAtMs, durationMs, bytes, "$id.mp4")
        }
    }

    internal data class Pending(
        val id: String,
        val cameraId: String,
        val cameraName: String,
        val startedAtMs: Long,
        val file: File,
        var payloadBytes: Long = 0,
    )

    companion object {
        const val MIN_QUOTA = 256L * 1024 * 1024
        const val MAX_QUOTA = 1024L * 1024 * 1024 * 1024
        const val MAX_SEGMENT_BYTES = 128L * 1024 * 1024
        const val MAX_SEGMENT_DURATION_MS = 120_000L
        const val MAX_SAMPLE_BYTES = 4 * 1024 * 1024
        const val FREE_RESERVE = 64L * 1024 * 1024
        private const val INDEX_RESERVE = 512L * 1024
        private const val INDEX_VERSION = 1
        private val ID = Regex("[a-f0-9]{8}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{4}-[a-f0-9]{12}")
        /**
         * The archive creates, opens or deletes only names of these four kinds.
         */
        private val OWN_NAME = Regex(ID.pattern + "\\.(mp4|part|idx|idx\\.tmp)")
        private val OWN_PART = Regex(ID.pattern + "\\.part")
        private val OWN_TEMP = Regex(ID.pattern + "\\.idx\\.tmp")
        private val OWN_INDEX = Regex(ID.pattern + "\\.idx")
        private val OWN_VIDEO = Regex(ID.pattern + "\\.mp4")
        /**
         * Shared by list, query paging and the bounded heap, so cursors and ordering agree.
         */
        private val RECORD_ORDER = compareByDescending<RecordingRecord> { it.startedAtMs }.thenByDescending { it.id }
    }
}
