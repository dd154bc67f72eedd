/*
 * A Compose screen that lets the user pick a camera side, a video preset and motion settings, then
 * start or stop recording through PhoneCameraService. The status shown comes from
 * PhoneCameraRuntime.state, and EdgeRuntime.state is read only to block starting while the RTSP
 * server runs. Choices are saved in the "phone-camera" SharedPreferences. Motion settings are
 * stored under one key per side and preset pair: profileMotion reads that key whenever the side or
 * preset changes, and the LaunchedEffect writes the current config back after each change.
 */
package com.daltatra.edge

import android.Manifest
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.hardware.camera2.CameraManager
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

@Composable
fun PhoneCameraScreen(onOpenArchive: () -> Unit = {}, onBack: (() -> Unit)? = null) {
    val context = LocalContext.current
    // The running flag disables the side switch and preset buttons and swaps the start button for
    // stop, so the config cannot change during a recording.
    val runtime by PhoneCameraRuntime.state.collectAsState()
    val rtsp by EdgeRuntime.state.collectAsState()
    val preferences = remember { context.getSharedPreferences("phone-camera", Context.MODE_PRIVATE) }
    // Built only on first composition, because remember has no key. The saved side and preset are
    // read first, then the motion profile for that exact pair, for example "motion-back-" followed
    // by the preset name.
    var config by remember {
        mutableStateOf(
            PhoneCameraConfig(
                front = preferences.getBoolean("front", false),
                preset = PhoneCameraPolicy.validPreset(preferences.getString("preset", null)),
            ).let { initial -> initial.copy(motion = profileMotion(preferences, initial.front, initial.preset)) },
        )
    }
    // Persist the selected camera, preset and its motion profile whenever the config changes.
    LaunchedEffect(config) {
        // The motion key combines side and preset, so each pair keeps its own profile. Changing
        // the side or preset loads that pair's stored profile instead of overwriting it; apply
        // writes asynchronously.
        preferences.edit()
            .putBoolean("front", config.front)
            .putString("preset", config.preset.name)
            .putString("motion-${if (config.front) "front" else "back"}-${config.preset.name}", config.motion.encoded())
            .apply()
    }
    // The screen's own error takes precedence over runtime.error in the status card, and it is
    // cleared at the start of every launch attempt.
    var error by remember { mutableStateOf<String?>(null) }
    // Any exception while listing camera IDs counts as no camera. The value is computed once and
    // then disables the start button.
    val hasCamera = remember {
        runCatching { context.getSystemService(CameraManager::class.java).cameraIdList.isNotEmpty() }.getOrDefault(false)
    }

    // Saves the side and preset again before starting; the motion profile is persisted only by the
    // LaunchedEffect. Any throwable from PhoneCameraService.start is caught and shown as the local
    // error.
    fun launchRecording() {
        error = null
        preferences.edit()
            .putBoolean("front", config.front)
            .putString("preset", config.preset.name)
            .apply()
        val started = runCatching { PhoneCameraService.start(context, config) }
        if (started.isFailure) error = "Откройте приложение и разрешите доступ к камере. Android не разрешил запуск записи."
    }

    // The result map may lack CAMERA when only the notification permission was requested, so an
    // existing grant also counts. A denied notification permission does not block recording.
    val permission = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        val cameraOk = result[Manifest.permission.CAMERA] == true || context.checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED
        if (cameraOk) launchRecording() else error = "Для записи нужно разрешение на камеру. Повторно разрешить доступ можно в настройках Android."
    }

    MaterialTheme(
        colorScheme = darkColorScheme(
            primary = Color(0xFFD5FC79),
            onPrimary = Color(0xFF101513),
            background = Color(0xFF101513),
            surface = Color(0xFF1A211E),
            onSurface = Color(0xFFECF2ED),
        ),
    ) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(18.dp),
        ) {
            // The back button appears only when a callback is supplied.
            if (onBack != null) OutlinedButton(onClick = onBack) { Text("ARCHYRA") }
            Text("Смартфон как камера", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
            Text(
                "Локальная запись в архив этого устройства. Android 8+. Видео без звука.",
                color = Color(0xFFA4B0A9),
            )

            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = Color(0xFF1A211E)),
            ) {
                Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                    Text(
                        if (runtime.running) "КАМЕРА АКТИВНА" else "КАМЕРА ОСТАНОВЛЕНА",
                        color = Color(0xFFD5FC79),
                        fontWeight = FontWeight.Bold,
                    )
                    Text(runtime.message)
                    Text("Сохранено фрагментов в этом сеансе: ${runtime.savedSegments}")
                    val powerState = if (runtime.pluggedIn) "подключено" else "аккумулятор / нет данных"
                    // A percent of 73 shows as "73%", and a null percent shows as unknown.
                    Text("Питание: $powerState · заряд ${runtime.batteryPercent?.let { "$it%" } ?: "неизвестен"}")
                    // The value is in tenths of a degree, so 356 is shown as 35.6 °C; nothing is
                    // shown when it is null.
                    runtime.batteryTemperatureTenths?.let { Text("Аккумулятор: ${it / 10.0} °C") }
                    (error ?: runtime.error)?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                }
            }

            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Column {
                    Text("Фронтальная камера")
                    Text(
                        if (config.front) "Выбрана фронтальная" else "Выбрана основная",
                        color = Color(0xFFA4B0A9),
                    )
                }
                // Toggling the side reloads the motion profile saved for the new side with the
                // current preset.
                Switch(
                    checked = config.front,
                    onCheckedChange = { checked ->
                        config = config.copy(
                            front = checked,
                            motion = profileMotion(preferences, checked, config.preset),
                        )
                    },
                    enabled = !runtime.running,
                )
            }

            Text("Профиль записи", fontWeight = FontWeight.Bold)
            // One button per preset entry, with a check mark on the current one. Selecting a
            // preset loads the motion profile stored for the current side and that preset.
            PhoneVideoPreset.entries.forEach { preset ->
                OutlinedButton(
                    onClick = {
                        config = config.copy(
                            preset = preset,
                            motion = profileMotion(preferences, config.front, preset),
                        )
                    },
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !runtime.running,
                ) { Text((if (config.preset == preset) "✓ " else "") + preset.label) }
            }
            Text(
                "Целевая частота — 15 кадров/с; на Android 8–9 камера может выдавать до 30 кадров/с. 480p снижает нагрузку и расход места. Поддержка зависит от камеры и кодировщика. Держите телефон вертикально; ориентация записывается в MP4.",
                color = Color(0xFFA4B0A9),
            )

            // Only the motion part of the config is edited here. Each change replaces config,
            // which re-runs the LaunchedEffect and saves the profile under the current side and
            // preset key.
            PhoneMotionSettingsEditor(
                config = config,
                runtime = runtime,
                onChange = { config = config.copy(motion = it) },
            )

            // This warning and the RTSP warning below match the two conditions that disable the
            // start button.
            if (!hasCamera) {
                Text(
                    "Android не обнаружил встроенную камеру. На этом устройстве доступен режим RTSP-сервера.",
                    color = MaterialTheme.colorScheme.error,
                )
            }
            if (rtsp.running) {
                Text(
                    "Для режима камеры сначала остановите RTSP-сервер.",
                    color = MaterialTheme.colorScheme.error,
                )
            }
            if (runtime.running) {
                // Unlike the start path, stop is called without runCatching.
                Button(onClick = { PhoneCameraService.stop(context) }, modifier = Modifier.fillMaxWidth()) {
                    Text("ОСТАНОВИТЬ")
                }
            } else {
                // Collects the missing permissions: camera is always checked, notifications only
                // on Android 13 and later. If nothing is missing, recording starts at once;
                // otherwise the request callback decides whether to launch.
                Button(
                    onClick = {
                        val missing = mutableListOf<String>()
                        if (context.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            missing += Manifest.permission.CAMERA
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                            context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
                        ) missing += Manifest.permission.POST_NOTIFICATIONS
                        if (missing.isEmpty()) launchRecording() else permission.launch(missing.toTypedArray())
                    },
                    enabled = hasCamera && !rtsp.running,
                    modifier = Modifier.fillMaxWidth(),
                ) {
                    Text("СТАРТ ЗАПИСИ")
                }
            }
            OutlinedButton(onClick = onOpenArchive, modifier = Modifier.fillMaxWidth()) {
                Text("ПРОСМОТР АРХИВА")
            }
            Text(
                "Защита устройства: остановка при сильном нагреве Android, температуре аккумулятора от 45 °C или заряде до 15% без питания. Возобновление — вручную. Показания датчиков зависят от модели телефона.",
                color = Color(0xFFA4B0A9),
            )
            Text(
                "Запись запускается только здесь, с вашего согласия. После перезагрузки нужен ручной запуск. Квота и срок хранения общие с RTSP-архивом; при заполнении удаляются старые записи.",
                color = Color(0xFFA4B0A9),
            )
            Text(
                "Подключение к центральной VMS, прямой эфир, распознавание лиц и номеров на телефоне ещё не подключены.",
                color = Color(0xFFA4B0A9),
            )
        }
    }
}

/**
 * Builds the same key shape that the LaunchedEffect writes and passes the stored string, or null
 * when the key is absent, to PhoneMotionSettings.decode.
 */
private fun profileMotion(
    preferences: SharedPreferences,
    front: Boolean,
    preset: PhoneVideoPreset,
): PhoneMotionSettings {
    val side = if (front) "front" else "back"
    return PhoneMotionSettings.decode(preferences.getString("motion-$side-${preset.name}", null))
}
