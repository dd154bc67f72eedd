/*
 * Hosts one Compose screen that moves between a loading or retry view, a full-screen phone camera
 * mode and the main edge screen, and controls a background service through start and stop intents.
 * All UI state lives in remembered variables inside EdgeApplicationScreen, and the two runtime
 * state flows are collected so that the screen recomposes whenever the service or the phone
 * capture starts or stops. Config saving, certificate import and service start are refused while a
 * save or import is busy or either runtime is running. Three activity-result launchers handle
 * permissions, opening a certificate and choosing an export file. Pending flags tell the single
 * permission callback whether to start the service or open a camera preview once access is
 * granted.
 */
package com.daltatra.edge

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.media3.common.util.Log
import java.net.URI
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Keeps no fields of its own, so all screen state is held by Compose and dropped or restored along
 * with the composition.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Turns Media3 logging off entirely.
        Log.setLogLevel(Log.LOG_LEVEL_OFF)
        setContent { EdgeApplicationScreen() }
    }

    /**
     * Every callback below closes over the delegated state variables, so a lambda reads their
     * current value when it runs, not the value from the composition that created it.
     */
    @Composable
    private fun EdgeApplicationScreen() {
        // Throws ClassCastException at first composition if the application object is not an
        // EdgeApplication.
        val app = application as EdgeApplication
        val scope = rememberCoroutineScope()
        val runtime by EdgeRuntime.state.collectAsState()
        val phoneRuntime by PhoneCameraRuntime.state.collectAsState()
        // Saved with rememberSaveable so the choice survives activity recreation; the plain
        // remember values below reset to their defaults instead.
        var phoneMode by rememberSaveable { mutableStateOf(false) }
        var phoneInitialTab by remember { mutableIntStateOf(0) }
        // Both export fields are saveable because the system file picker can outlive a recreated
        // activity, and the launcher callback still needs to know which record was asked for.
        var exportRecordId by rememberSaveable { mutableStateOf<String?>(null) }
        var exportRecordBytes by rememberSaveable { mutableLongStateOf(0L) }
        var exportBusy by remember { mutableStateOf(false) }
        var config by remember { mutableStateOf<EdgeConfig?>(null) }
        var loadError by remember { mutableStateOf(false) }
        var error by remember { mutableStateOf<String?>(null) }
        // Bumped only by the retry button; each new value restarts the LaunchedEffect keyed on it
        // and runs loadEdgeConfig again.
        var loadToken by remember { mutableIntStateOf(0) }
        var busy by remember { mutableStateOf(false) }
        var foregrounded by remember { mutableStateOf(true) }
        var fingerprint by remember { mutableStateOf("") }
        var archiveBytes by remember { mutableLongStateOf(0L) }
        var pendingCertificate by remember { mutableStateOf<Uri?>(null) }
        var pendingPassword by remember { mutableStateOf("") }
        var playback by remember { mutableStateOf<EdgePlayback?>(null) }
        // These two record what to resume after the permission dialog: a camera preview, a service
        // start, or nothing.
        var pendingPermissionCamera by remember { mutableStateOf<EdgeCamera?>(null) }
        var pendingServiceStart by remember { mutableStateOf(false) }

        // The result map is ignored, and only local network access is re-checked directly. A
        // denied notification permission therefore does not stop the service from starting; only a
        // denied local network permission blocks the follow-up step.
        val permissions = rememberLauncherForActivityResult(
            ActivityResultContracts.RequestMultiplePermissions(),
        ) {
            // Below SDK 37 this permission is treated as granted without checking.
            val localNetworkGranted = Build.VERSION.SDK_INT < 37 ||
                checkSelfPermission("android.permission.ACCESS_LOCAL_NETWORK") ==
                PackageManager.PERMISSION_GRANTED
            // Both pending values are copied and cleared before branching, so a later unrelated
            // permission result cannot replay an old request.
            val startAfterPermission = pendingServiceStart
            val cameraAfterPermission = pendingPermissionCamera
            pendingServiceStart = false
            pendingPermissionCamera = null
            if (!localNetworkGranted) {
                error =
                    "Доступ к локальной сети не разрешён. Разрешите его в настройках Android для подключения камер и сервера."
            } else if (startAfterPermission) {
                // startServiceSafely applies its own busy, config and running checks again, so a
                // start queued before the dialog is dropped if anything changed while it was open.
                startServiceSafely(busy, config) { error = it }
            } else {
                cameraAfterPermission?.let {
                    openCamera(it, { value -> error = value }) { value -> playback = value }
                }
            }
        }
        // The running check is repeated when the result arrives, because the service may have
        // started while the picker was open; a null uri (picker cancelled) leaves the state as it
        // was.
        val importDocument = rememberLauncherForActivityResult(
            ActivityResultContracts.OpenDocument(),
        ) { uri ->
            if (uri != null && !EdgeRuntime.state.value.running &&
                !PhoneCameraRuntime.state.value.running
            ) {
                pendingCertificate = uri
                pendingPassword = ""
            }
        }
        // The record id is cleared before the destination is checked, so cancelling the picker
        // (null destination) also frees the single export slot.
        val exportLauncher = rememberLauncherForActivityResult(
            ActivityResultContracts.CreateDocument("video/mp4"),
        ) { destination ->
            val recordId = exportRecordId
            val expectedBytes = exportRecordBytes
            exportRecordId = null
            if (destination != null && recordId != null) {
                // Set before the coroutine starts, so the export stays blocked until
                // exportDocumentTask reports through setBusy.
                exportBusy = true
                scope.launch {
                    exportDocumentTask(
                        activity = this@MainActivity,
                        app = app,
                        recordId = recordId,
                        destination = destination,
                        expectedBytes = expectedBytes,
                        setError = { error = it },
                        setBusy = { exportBusy = it },
                    )
                }
            }
        }

        // Only active in phone mode, where Back returns to the main screen instead of closing the
        // activity.
        BackHandler(enabled = phoneMode) {
            phoneMode = false
        }

        // foregrounded follows ON_START and ON_STOP. watchArchiveSize is restarted with the new flag
        // each time it changes.
        DisposableEffect(lifecycle) {
            // foregrounded is true on ON_START and false on ON_STOP; the initial true covers the
            // time before the first event.
            val observer = LifecycleEventObserver { _, event ->
                if (event == Lifecycle.Event.ON_START) foregrounded = true
                if (event == Lifecycle.Event.ON_STOP) foregrounded = false
            }
            lifecycle.addObserver(observer)
            onDispose { lifecycle.removeObserver(observer) }
        }
        // Runs once with token 0 on entry and again after each retry; setConfig also clears
        // loadError so the retry view goes away.
        LaunchedEffect(loadToken) {
            loadEdgeConfig(
                app = app,
                setConfig = { config = it; loadError = false },
                setFingerprint = { fingerprint = it },
                setError = { error = it },
                setLoadError = { loadError = it },
            )
        }
        // Each change of foregrounded cancels the running watcher and starts a new one with the
        // new active flag.
        LaunchedEffect(foregrounded) {
            watchArchiveSize(
                app = app,
                active = foregrounded,
                setBytes = { archiveBytes = it },
                setError = { error = it },
            )
        }

        // Copied into a local val so the null check smart-casts it; the config property itself is
        // a delegated var and cannot be smart-cast.
        val activeConfig = config
        if (activeConfig == null) {
            MaterialTheme(
                colorScheme = darkColorScheme(
                    primary = Color(0xFFD5FC79),
                    background = Color(0xFF101513),
                ),
            ) {
                Surface(Modifier.fillMaxSize()) {
                    Column(
                        Modifier
                            .fillMaxSize()
                            .safeDrawingPadding()
                            .padding(24.dp),
                        verticalArrangement = Arrangement.Center,
                    ) {
                        Text("daltaTra Edge", style = MaterialTheme.typography.headlineMedium)
                        Spacer(Modifier.height(20.dp))
                        // Shown once loading has failed; until then config stays null and the
                        // spinner branch is used.
                        if (loadError) {
                            Text(
                                "Не удалось открыть защищённые настройки. Существующие данные не перезаписаны.",
                            )
                            Button(onClick = { loadToken += 1 }) {
                                Text("Повторить")
                            }
                        } else {
                            CircularProgressIndicator()
                            Text(
                                "Открываем настройки устройства…",
                                modifier = Modifier.padding(top = 16.dp),
                            )
                        }
                    }
                }
            }
        } else if (phoneMode) {
            MaterialTheme(
                colorScheme = darkColorScheme(
                    primary = Color(0xFFD5FC79),
                    background = Color(0xFF101513),
                ),
            ) {
                Surface(Modifier.fillMaxSize()) {
                    Column(Modifier.fillMaxSize().safeDrawingPadding()) {
                        TextButton(onClick = { phoneMode = false }) {
                            Text("Готово")
                        }
                        Box(
                            Modifier
                                .weight(1f),
                        ) {
                            // Both the archive action and Back leave phone mode with tab 1
                            // preselected, while openPhoneMode sets it back to 0 on entry.
                            val openArchive = {
                                phoneInitialTab = 1
                                phoneMode = false
                            }
                            PhoneCameraScreen(onOpenArchive = openArchive, onBack = openArchive)
                        }
                    }
                }
            }
        } else {
            // Passes the current busy and config into the top-level saveConfig, which runs every
            // guard and performs the write.
            val saveConfig: (EdgeConfig) -> Unit = { next ->
                saveConfig(scope, busy, config, app, { busy = it }, { config = it }, { error = it }, next)
            }
            val startServer: () -> Unit = {
                if (!busy && !runtime.running) {
                    // Collects only permissions that apply to this SDK level and are not yet
                    // granted; an empty list means the service can start at once.
                    val missing = buildList {
                        if (Build.VERSION.SDK_INT >= 37 &&
                            checkSelfPermission("android.permission.ACCESS_LOCAL_NETWORK") !=
                            PackageManager.PERMISSION_GRANTED
                        ) {
                            add("android.permission.ACCESS_LOCAL_NETWORK")
                        }
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) !=
                            PackageManager.PERMISSION_GRANTED
                        ) {
                            add(Manifest.permission.POST_NOTIFICATIONS)
                        }
                    }
                    if (missing.isEmpty()) startServiceSafely(busy, config) { error = it }
                    else {
                        // Marks the request as a service start and clears any queued camera, so
                        // the permission callback takes the start branch.
                        pendingServiceStart = true
                        pendingPermissionCamera = null
                        permissions.launch(missing.toTypedArray())
                    }
                }
            }
            // Has no busy or running guard and always clears the local error, leaving stopping to
            // the service.
            val stopServer: () -> Unit = {
                error = null
                startService(Intent(this, EdgeService::class.java).setAction(EdgeService.ACTION_STOP))
            }
            val openCertificate: () -> Unit = {
                if (!busy && !runtime.running) {
                    // Accepts both PKCS#12 MIME types plus octet-stream, since certificate files
                    // are often not labelled with a PKCS#12 type.
                    importDocument.launch(
                        arrayOf("application/x-pkcs12", "application/pkcs12", "application/octet-stream"),
                    )
                }
            }
            val rotateToken: () -> Unit = {
                if (!busy && !runtime.running) {
                    // Goes through saveConfig, so the new token is only kept after the write
                    // succeeds; the running check is repeated there.
                    saveConfig(activeConfig.copy(accessToken = app.settings.newToken()))
                }
            }
            // Without local network access, the camera is queued and the permission dialog opens;
            // the callback then opens it only if access was granted.
            val openPreview: (EdgeCamera) -> Unit = { requestedCamera ->
                if (Build.VERSION.SDK_INT >= 37 &&
                    checkSelfPermission("android.permission.ACCESS_LOCAL_NETWORK") !=
                    PackageManager.PERMISSION_GRANTED
                ) {
                    pendingPermissionCamera = requestedCamera
                    pendingServiceStart = false
                    permissions.launch(arrayOf("android.permission.ACCESS_LOCAL_NETWORK"))
                } else {
                    openCamera(requestedCamera, { error = it }) { playback = it }
                }
            }
            // openRecording runs in the composition scope, so it is cancelled if this screen
            // leaves the composition.
            val experimentalPlay: (RecordingRecord) -> Unit = { record ->
                scope.launch { openRecording(record, app, { error = it }) { playback = it } }
            }
            // Only one export at a time. A non-null exportRecordId marks a picker that is open but
            // has not answered yet. For example, startedAtMs 1700000000000 and id "abc" suggest
            // "daltatra-1700000000000-abc.mp4".
            val exportCompatibilityRecording: (RecordingRecord) -> Unit = { record ->
                if (!exportBusy && exportRecordId == null) {
                    exportRecordId = record.id
                    exportRecordBytes = record.bytes
                    /**
                     * Launching can throw when no activity handles the create-document intent, for
                     * example ActivityNotFoundException, and the export slot is then released.
                     */
                    try {
                        exportLauncher.launch(
                            "daltatra-${record.startedAtMs}-${record.id}.mp4",
                        )
                    } catch (_: Exception) {
                        exportRecordId = null
                        exportRecordBytes = 0L
                        error =
                            "На устройстве недоступен системный выбор файла. Сохраните запись через защищённый веб-архив RTSP-сервера."
                    }
                }
            }
            // Resets the tab to 0 so that a later return from phone mode decides which tab opens.
            val openPhoneMode = { phoneInitialTab = 0; phoneMode = true }
            // A local error takes precedence over runtime.error; captureBusy shows whether phone
            // capture is running.
            val state = EdgeUiState(
                config = activeConfig,
                running = runtime.running,
                statuses = runtime.statuses,
                archiveBytes = archiveBytes,
                serverAddresses = runtime.addresses,
                certificateReady = fingerprint.isNotBlank(),
                certificateFingerprint = fingerprint,
                error = error ?: runtime.error,
                captureBusy = phoneRuntime.running,
            )
            EdgeScreen(
                state = state,
                onSave = saveConfig,
                onStart = startServer,
                onStop = stopServer,
                onImportCertificate = openCertificate,
                onCreateToken = rotateToken,
                onPreviewCamera = openPreview,
                onExperimentalPlay = experimentalPlay,
                onExportRecording = exportCompatibilityRecording,
                onOpenPhoneMode = openPhoneMode,
                exportBusy = exportBusy || exportRecordId != null,
                initialTab = phoneInitialTab,
            )
        }

        // Shown while a certificate uri is pending; the dialog cannot be dismissed during an
        // import.
        pendingCertificate?.let { certificateUri ->
            MaterialTheme(colorScheme = darkColorScheme(primary = Color(0xFFD5FC79))) {
                AlertDialog(
                    onDismissRequest = {
                        if (!busy) { pendingCertificate = null; pendingPassword = "" }
                    },
                    title = { Text("PKCS#12-сертификат") },
                    text = {
                        Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                            Text(
                                "PKCS#12 с одним серверным ключом и цепочкой сертификатов. Максимум 256 КиБ.",
                            )
                            OutlinedTextField(
                                value = pendingPassword,
                                onValueChange = { pendingPassword = it.take(512) },
                                enabled = !busy,
                                singleLine = true,
                                visualTransformation = PasswordVisualTransformation(),
                                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                                label = { Text("Пароль контейнера") },
                            )
                        }
                    },
                    confirmButton = {
                        TextButton(
                            enabled = !busy && !runtime.running,
                            onClick = {
                                if (!busy && !EdgeRuntime.state.value.running &&
                                    !PhoneCameraRuntime.state.value.running
                                ) {
                                    busy = true
                                    // The password is copied into a char array and the text field
                                    // cleared before the coroutine starts, so the typed value is
                                    // not kept in state.
                                    val password = pendingPassword.toCharArray()
                                    pendingPassword = ""
                                    scope.launch {
                                        importCertificate(
                                            password = password,
                                            activity = this@MainActivity,
                                            uri = certificateUri,
                                            app = app,
                                            setFingerprint = { fingerprint = it },
                                            setError = { error = it },
                                            closeDialog = { pendingCertificate = null },
                                            setBusy = { busy = it },
                                        )
                                    }
                                }
                            },
                        ) { Text(if (busy) "Импорт…" else "Импортировать") }
                    },
                    dismissButton = {
                        TextButton(
                            enabled = !busy,
                            onClick = { pendingCertificate = null; pendingPassword = "" },
                        ) { Text("Отмена") }
                    },
                )
            }
        }

        // Stays open until onClose clears playback; it also receives the activity lifecycle.
        playback?.let { openPlayback ->
            EdgePlaybackDialog(
                playback = openPlayback,
                lifecycle = lifecycle,
                onClose = { playback = null },
            )
        }
    }

    /**
     * Returns silently when busy, unloaded or when either runtime is already running; only the
     * no-enabled-camera case and a failed start set an error.
     */
    private fun startServiceSafely(
        busy: Boolean,
        config: EdgeConfig?,
        setError: (String?) -> Unit,
    ) {
        if (busy || config == null || EdgeRuntime.state.value.running ||
            PhoneCameraRuntime.state.value.running
        ) return
        // An empty camera list also counts as none enabled.
        if (config.cameras.none { it.enabled }) {
            setError("Включите хотя бы одну камеру перед запуском.")
            return
        }
        try {
            setError(null)
            // startForegroundService can throw, for example when the system forbids a start from
            // the background, and the catch turns that into a user message.
            startForegroundService(
                Intent(this, EdgeService::class.java).setAction(EdgeService.ACTION_START),
            )
        } catch (_: Exception) {
            setError("Android не разрешил запустить службу. Откройте приложение и проверьте разрешения.")
        }
    }

    private fun openCamera(
        camera: EdgeCamera,
        setError: (String?) -> Unit,
        setPlayback: (EdgePlayback) -> Unit,
    ) {
        if (!camera.enabled) return
        // A malformed URL gives null here, and a null scheme also fails the rtsp check below, so
        // it shows the same message as an RTSPS address.
        val sourceUri = runCatching { URI(camera.url) }.getOrNull()
        if (sourceUri?.scheme != "rtsp") {
            setError(
                "Прямой просмотр RTSPS в этой сборке не подключён. Запись RTSPS и просмотр готовых MP4 доступны отдельно.",
            )
            return
        }
        val uri = if (camera.username.isEmpty() && camera.password.isEmpty()) {
            Uri.parse(camera.url)
        } else {
            Uri.parse(camera.url).buildUpon()
                .encodedAuthority(
                    "${Uri.encode(camera.username)}:${Uri.encode(camera.password)}@${sourceUri.rawAuthority}",
                )
                .build()
        }
        setError(null)
        setPlayback(EdgePlayback(title = camera.name, uri = uri, rtsp = true))
    }
}

/**
 * Writes the new config off the main thread and publishes it to the screen only after the write
 * succeeds. The running checks read both state flows live, while busy and config are the values
 * the caller passed in.
 */
internal fun saveConfig(
    scope: CoroutineScope,
    busy: Boolean,
    config: EdgeConfig?,
    app: EdgeApplication,
    setBusy: (Boolean) -> Unit,
    setConfig: (EdgeConfig) -> Unit,
    setError: (String?) -> Unit,
    next: EdgeConfig,
) {
    if (busy || EdgeRuntime.state.value.running ||
        PhoneCameraRuntime.state.value.running || config == null
    ) return
    // busy is set before the coroutine starts, so a second tap in the same frame is rejected by
    // the guard above.
    setBusy(true)
    setError(null)
    scope.launch {
        try {
            // Calls the two-argument saveConfig overload on the IO dispatcher; setConfig is
            // reached only if it returns normally.
            withContext(Dispatchers.IO) { saveConfig(next, app) }
            setConfig(next)
        } catch (error: CancellationException) {
            throw error
        } catch (_: Exception) {
            setError("Настройки не сохранены. Проверьте поля, сертификат и свободное место.")
        } finally {
            // Runs on success, failure and cancellation, so busy never stays stuck at true.
            setBusy(false)
        }
    }
}
