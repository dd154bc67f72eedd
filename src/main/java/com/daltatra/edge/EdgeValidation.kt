/*
 * Validates one camera or a whole edge configuration, and throws IllegalArgumentException with a
 * user-facing message at the first rule that fails. Config checks the camera count and ID
 * uniqueness before it validates each camera, then the port, quota, retention and token.
 */
package com.daltatra.edge

import java.net.URI

object EdgeValidation {
    fun camera(camera: EdgeCamera) {
        require(camera.id.matches(Regex("[A-Za-z0-9_-]{1,80}"))) { "Недопустимый ID камеры." }
        require(camera.name.isNotBlank() && camera.name.length <= 80 && camera.name.none(Char::isISOControl)) { "Название камеры: 1–80 символов." }
        require(camera.url.length in 1..2048 && camera.url.none(Char::isWhitespace)) { "Проверьте адрес потока." }
        // A parse failure is rethrown as IllegalArgumentException, so callers catch the same type
        // as for the require checks.
        val uri = try { URI(camera.url) } catch (_: Exception) { throw IllegalArgumentException("Некорректный адрес потока.") }
        // Credentials are kept in separate fields, so any userInfo in the URL is rejected; a port
        // of -1 means none was given and is accepted.
        require(
            uri.scheme in setOf("rtsp", "rtsps") && !uri.host.isNullOrBlank() &&
                uri.userInfo == null && uri.fragment == null &&
                (uri.port == -1 || uri.port in 1..65535)
        ) { "Нужен rtsp:// или rtsps:// без логина и пароля в адресе." }
        require(camera.username.length <= 128 && camera.password.length <= 512 && (camera.username + camera.password).none(Char::isISOControl)) { "Проверьте учётные данные камеры." }
    }

    fun config(config: EdgeConfig) {
        require(config.cameras.size <= 4) { "Эта сборка поддерживает до четырёх камер." }
        require(config.cameras.map { it.id }.distinct().size == config.cameras.size) { "Повторяется ID камеры." }
        config.cameras.forEach(::camera)
        require(config.port in 1024..65535) { "Порт сервера: 1024–65535." }
        // 1L shl 30 is 1 GiB and 1L shl 38 is 256 GiB, and both bounds are inclusive.
        require(config.quotaBytes in (1L shl 30)..(1L shl 38)) { "Размер архива: 1–256 ГиБ." }
        require(config.retentionDays in 1..365) { "Срок хранения: 1–365 дней." }
        // The token must be exactly 64 lowercase hex characters.
        require(config.accessToken.matches(Regex("[a-f0-9]{64}"))) { "Некорректный ключ доступа." }
    }
}
