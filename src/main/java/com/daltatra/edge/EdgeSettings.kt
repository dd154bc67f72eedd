/*
 * Keeps the edge camera settings and an imported HTTPS certificate in files under the no-backup
 * directory, each encrypted with AES-GCM under a key held in the Android Keystore. Public reads go
 * through read, which decrypts and parses JSON, and saves go through write, which encrypts and
 * replaces the file atomically. On first use load creates and saves a default config with a fresh
 * access token. importCertificate validates a PKCS#12 bundle and stores it with its password, and
 * tlsContext and certificateFingerprint parse that bundle again on each call. Every public method
 * except newToken is synchronized on the instance.
 */
package com.daltatra.edge

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.AtomicFile
import android.util.Base64
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.InputStream
import java.security.KeyStore
import java.security.MessageDigest
import java.security.SecureRandom
import java.security.cert.X509Certificate
import java.util.Collections
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

class EdgeSettings(context: Context) {
    private val directory = File(context.noBackupFilesDir, "edge-secrets").apply { mkdirs() }
    private val random = SecureRandom()
    /**
     * Renaming this alias makes key() find no key, and it then refuses to run while encrypted
     * files exist.
     */
    private val keyAlias = "daltatra-edge-config-v1"

    @Synchronized
    fun load(): EdgeConfig {
        // The .bak file is checked as well because AtomicFile can leave only a backup after an
        // interrupted write, and openRead restores from it.
        if (!File(directory, "config.enc").exists() && !File(directory, "config.enc.bak").exists()) {
            // First run: EdgeConfig defaults plus a random token, written at once so the token
            // stays stable.
            return EdgeConfig(accessToken = newToken()).also(::save)
        }
        val json = JSONObject(String(read("config.enc")))
        require(json.getInt("version") == 1) { "Неподдерживаемый формат настроек." }
        val cameras = json.getJSONArray("cameras").let { array ->
            (0 until array.length()).map { index ->
                array.getJSONObject(index).let { camera ->
                    EdgeCamera(
                        camera.getString("id"),
                        camera.getString("name"),
                        camera.getString("url"),
                        camera.getString("username"),
                        camera.getString("password"),
                        camera.getBoolean("enabled")
                    )
                }
            }
        }
        // Validation also runs on load, so stored values that break the config rules throw here
        // instead of reaching callers.
        return EdgeConfig(
            cameras,
            json.getLong("quotaBytes"),
            json.getInt("retentionDays"),
            json.getInt("port"),
            json.getBoolean("lanEnabled"),
            json.getString("accessToken")
        ).also(EdgeValidation::config)
    }

    @Synchronized
    fun save(config: EdgeConfig) {
        // Validating before encrypting means an invalid config never replaces the file on disk.
        EdgeValidation.config(config)
        val cameras = JSONArray().apply {
            config.cameras.forEach { camera ->
                put(JSONObject()
                    .put("id", camera.id)
                    .put("name", camera.name)
                    .put("url", camera.url)
                    .put("username", camera.username)
                    .put("password", camera.password)
                    .put("enabled", camera.enabled))
            }
        }
        val json = JSONObject()
            .put("version", 1)
            .put("cameras", cameras)
            .put("quotaBytes", config.quotaBytes)
            .put("retentionDays", config.retentionDays)
            .put("port", config.port)
            .put("lanEnabled", config.lanEnabled)
            .put("accessToken", config.accessToken)
        write("config.enc", json.toString().toByteArray())
    }

    fun newToken(): String {
        // 32 random bytes become 64 lowercase hex characters; a byte of -1 masks to 255 and
        // formats as "ff".
        val value = ByteArray(32).also(random::nextBytes)
        return value.joinToString("") { "%02x".format(it.toInt() and 0xff) }
    }

    @Synchronized
    fun importCertificate(bytes: ByteArray, password: CharArray) {
        // The size limit is 1..262144 bytes, checked before parsing.
        require(bytes.size in 1..256 * 1024) { "Сертификат должен быть не больше 256 КиБ." }
        val store = parseCertificate(bytes, password)
        // parseCertificate has already required exactly one key entry, so first always finds it.
        val alias = Collections.list(store.aliases()).first(store::isKeyEntry)
        val leaf = store.getCertificate(alias) as X509Certificate
        leaf.checkValidity()
        // extendedKeyUsage is null when the extension is absent, and such certificates are
        // accepted.
        val usage = leaf.extendedKeyUsage
        // Server authentication or any extended key usage
        require(usage == null || usage.contains("1.3.6.1.5.5.7.3.1") || usage.contains("2.5.29.37.0")) {
            "Сертификат не предназначен для HTTPS-сервера."
        }
        // The original PFX bytes and password are stored, so later calls can rebuild the KeyStore
        // from them.
        write("tls.enc", JSONObject()
            .put("pfx", Base64.encodeToString(bytes, Base64.NO_WRAP))
            .put("password", String(password)).toString().toByteArray())
    }

    @Synchronized
    fun tlsContext(): SSLContext? {
        // Null means no certificate has been imported.
        if (!File(directory, "tls.enc").exists() && !File(directory, "tls.enc.bak").exists()) return null
        val json = JSONObject(String(read("tls.enc")))
        val password = json.getString("password").toCharArray()
        try {
            val bytes = Base64.decode(json.getString("pfx"), Base64.NO_WRAP)
            val store = parseCertificate(bytes, password)
            val factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm())
            // The store password also unlocks the private key, matching the check in
            // parseCertificate.
            factory.init(store, password)
            return SSLContext.getInstance("TLS").apply {
                // Null trust managers select the platform defaults; only the server key material
                // is supplied.
                init(factory.keyManagers, null, random)
            }
        } finally {
            password.fill('\u0000')
        }
    }

    @Synchronized
    fun certificateFingerprint(): String {
        // An empty string means no certificate has been imported.
        if (!File(directory, "tls.enc").exists() && !File(directory, "tls.enc.bak").exists()) return ""
        val json = JSONObject(String(read("tls.enc")))
        val password = json.getString("password").toCharArray()
        try {
            val certificate = parseCertificate(Base64.decode(json.getString("pfx"), Base64.NO_WRAP), password)
            val alias = Collections.list(certificate.aliases()).first(certificate::isKeyEntry)
            val hash = MessageDigest.getInstance("SHA-256").digest(certificate.getCertificate(alias).encoded)
            // The result has 32 uppercase hex pairs joined by colons; a byte 0x0a becomes "0A".
            return hash.joinToString(":") { "%02X".format(it.toInt() and 0xff) }
        } finally {
            password.fill('\u0000')
        }
    }

    private fun parseCertificate(bytes: ByteArray, password: CharArray): KeyStore {
        val store = KeyStore.getInstance("PKCS12")
        store.load(bytes.inputStream(), password)
        val aliases = Collections.list(store.aliases()).filter(store::isKeyEntry)
        // Exactly one key entry is allowed, so the server identity is unambiguous.
        require(aliases.size == 1) { "PKCS#12 должен содержать один серверный ключ и цепочку сертификатов." }
        require(store.getKey(aliases[0], password) != null) { "Приватный ключ не найден." }
        val chain = store.getCertificateChain(aliases[0]).orEmpty()
        // Every certificate in the chain must be X.509 and currently valid, not just the leaf.
        require(chain.isNotEmpty() && chain.all { it is X509Certificate }) { "Нужна цепочка X.509." }
        chain.forEach { certificate ->
            (certificate as X509Certificate).checkValidity()
        }
        return store
    }

    private fun key(): SecretKey {
        val keyStore = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
        (keyStore.getKey(keyAlias, null) as? SecretKey)?.let { return it }
        // A lost key must not silently replace data encrypted with it
        require(directory.listFiles().orEmpty().none { it.name.endsWith(".enc") || it.name.endsWith(".bak") }) {
            "Ключ существующего хранилища недоступен. Настройки не перезаписаны."
        }
        // This point is reached only when no key exists and no encrypted or backup file exists.
        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
        // The Keystore generates a random IV for each encryption with this spec, which is why
        // write reads cipher.iv.
        generator.init(KeyGenParameterSpec.Builder(keyAlias,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setKeySize(256)
            .build())
        return generator.generateKey()
    }

    // Layout: format byte (1), 12-byte IV, GCM ciphertext with tag; file name is the AAD
    private fun read(name: String): ByteArray {
        val atomicFile = AtomicFile(File(directory, name))
        // The size cap limits memory use when a file is corrupted or oversized.
        val packed = atomicFile.openRead().use { it.readBytesBounded(1024 * 1024) }
        // 29 bytes is the smallest valid file: 1 format byte, 12 IV bytes and a 16-byte tag with
        // an empty payload.
        require(packed.size >= 29 && packed[0] == 1.toByte()) { "Повреждено защищённое хранилище." }
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key(), GCMParameterSpec(128, packed.copyOfRange(1, 13)))
        // Using the file name as AAD makes a file copied under another name fail authentication.
        cipher.updateAAD(name.toByteArray())
        // doFinal throws if the tag does not match, so altered data is never returned.
        return cipher.doFinal(packed, 13, packed.size - 13)
    }

    private fun write(name: String, value: ByteArray) {
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key())
        cipher.updateAAD(name.toByteArray())
        // Assembles the layout described above read: format byte, then IV, then ciphertext with
        // tag.
        val packed = byteArrayOf(1) + cipher.iv + cipher.doFinal(value)
        val atomicFile = AtomicFile(File(directory, name))
        val output = atomicFile.startWrite()
        try {
            output.write(packed)
            atomicFile.finishWrite(output)
        } catch (failure: Exception) {
            // failWrite discards the temporary output and leaves the previous file intact before
            // the error is rethrown.
            atomicFile.failWrite(output)
            throw failure
        }
    }
}

/**
 * Reads the whole stream but throws once the total would exceed limit bytes.
 */
fun InputStream.readBytesBounded(limit: Int): ByteArray {
    val output = ByteArrayOutputStream()
    val buffer = ByteArray(8192)
    while (true) {
        val read = read(buffer)
        if (read < 0) break
        // The check runs before appending; with limit 1048576, a size of 1048000 plus a read of
        // 8192 throws.
        require(output.size() + read <= limit) { "Файл превышает допустимый размер." }
        output.write(buffer, 0, read)
    }
    return output.toByteArray()
}
