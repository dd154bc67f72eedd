/*
 * Builds a Compose editor for the phone camera's motion-recording settings. No control changes
 * settings in place: each one copies config.motion with one field changed and passes the copy to
 * onChange. Every control is disabled while the camera runs. When the last analysis frame comes
 * from the selected camera and preset, its luma is drawn in grey behind a COLUMNS × ROWS zone
 * grid. Taps and drags paint cells with the chosen brush, and they read the zone string from an
 * AtomicReference so that paint laid down before the next recomposition is kept.
 */
package com.daltatra.edge

import android.graphics.Bitmap
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.daltatra.edge.PhoneMotionSettings.Companion.COLUMNS
import com.daltatra.edge.PhoneMotionSettings.Companion.ROWS
import java.util.concurrent.atomic.AtomicReference
import kotlin.math.roundToInt

@Composable
fun PhoneMotionSettingsEditor(config: PhoneCameraConfig, runtime: PhoneCameraState, onChange: (PhoneMotionSettings) -> Unit) {
    val settings = config.motion
    // While the camera runs, editable is false, which disables the switch, sliders, brush buttons
    // and reset button and makes both gesture handlers ignore input.
    val editable = !runtime.running
    var brush by remember { mutableStateOf('X') }
    var zoneError by remember { mutableStateOf<String?>(null) }
    // The gesture lambdas restart only when editable or brush changes, so they read settings and
    // onChange through these updated-state holders rather than through captured values that may be
    // out of date.
    val latestSettings by rememberUpdatedState(settings)
    val latestOnChange by rememberUpdatedState(onChange)
    // Holds the zone string the handlers edit. It is recreated when front or preset changes. A
    // drag writes each painted cell here at once, so a second cell painted before the parent
    // passes back new settings builds on the first instead of overwriting it.
    val latestZones = remember(config.front, config.preset) { AtomicReference(settings.zones) }
    // After each successful composition this copies the zones from settings, so changes made
    // elsewhere, such as the whole-frame reset, replace the local copy.
    SideEffect { latestZones.set(settings.zones) }
    // A frame from another camera or preset is treated as missing, so the canvas falls back to a
    // 3:4 shape with no image.
    val preview = runtime.motion.preview?.takeIf { it.front == config.front && it.preset == config.preset.name }
    // The bitmap is rebuilt only when a different preview object arrives. Masking with 255 reads
    // each signed byte as 0..255, so -1 becomes 255. The value is then copied into R, G and B with
    // full alpha, so luma 128 becomes 0xFF808080. createBitmap needs at least width × height
    // values in the array.
    val image = remember(preview) {
        preview?.let { frame ->
            Bitmap.createBitmap(IntArray(frame.luma.size) { index ->
                val luma = frame.luma[index].toInt() and 255
                (0xff shl 24) or (luma shl 16) or (luma shl 8) or luma
            }, frame.width, frame.height, Bitmap.Config.ARGB_8888).asImageBitmap()
        }
    }
    Column(Modifier, Arrangement.spacedBy(10.dp), Alignment.Start) {
            Text("Запись по движению", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            Row(Modifier.fillMaxWidth(), Arrangement.SpaceBetween, Alignment.Top) {
                Column(Modifier.weight(1f), Arrangement.Top, Alignment.Start) {
                    Text(if (settings.enabled) "По движению" else "Непрерывная запись")
                    Text("Настройки применяются после нового запуска камеры", style = MaterialTheme.typography.bodySmall)
                }
                Switch(checked = settings.enabled, onCheckedChange = { onChange(settings.copy(enabled = it)) }, enabled = editable)
            }
            if (settings.enabled) {
                Text("Чувствительность: ${settings.sensitivity}%")
                // The slider reports floats; roundToInt keeps the stored sensitivity a whole
                // number from 1 to 100.
                Slider(settings.sensitivity.toFloat(), { onChange(settings.copy(sensitivity = it.roundToInt())) }, enabled = editable, valueRange = 1f..100f)
                Text("Порог площади изменения: ${settings.minimumChangedPercent}% наблюдаемой части кадра")
                // With 18 steps, 1..20 has 20 stops, one for each whole percent.
                Slider(settings.minimumChangedPercent.toFloat(), { onChange(settings.copy(minimumChangedPercent = it.roundToInt())) }, enabled = editable, valueRange = 1f..20f, steps = 18)
                Text("Продолжать после движения: ${settings.postRollSeconds} с")
                Slider(settings.postRollSeconds.toFloat(), { onChange(settings.copy(postRollSeconds = it.roundToInt())) }, enabled = editable, valueRange = 3f..120f)
                Text("Минимальное окно записи: ${settings.minimumClipSeconds} с")
                Slider(settings.minimumClipSeconds.toFloat(), { onChange(settings.copy(minimumClipSeconds = it.roundToInt())) }, enabled = editable, valueRange = 3f..60f)
                Text("Два последовательных изменения подтверждают событие. Проверка 4 раза/с. Запись начинается с ближайшего ключевого кадра; предзапись ещё не подключена. При потере кадров анализа >2 с включается непрерывная запись.", style = MaterialTheme.typography.bodySmall)
                Text("Зоны кадра · 12 × 8", fontWeight = FontWeight.Bold)
                Text(if (preview == null) "Для точной разметки включите запись по движению, запустите камеру на несколько секунд и остановите. Здесь появится последний кадр." else "Кадр с выбранной камеры, повёрнут как запись, без зеркального отражения. Остановите камеру для изменения зон.", style = MaterialTheme.typography.bodySmall)
                // Zone codes: 'A' watched, 'X' excluded, 'V' vegetation; the grid is 12 × 8 cells.
                Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(6.dp), Alignment.Top) {
                    // The selected brush, 'X' at first, is marked with a check, and later taps and
                    // drags paint that code.
                    listOf('A' to "Включить", 'X' to "Исключить", 'V' to "Растения").forEach { (zone, label) ->
                        OutlinedButton({ brush = zone }, Modifier.weight(1f), enabled = editable) {
                            Text((if (brush == zone) "✓ " else "") + label, style = MaterialTheme.typography.labelSmall)
                        }
                    }
                }
                // The aspect ratio follows the preview so that grid cells fall on the same pixels
                // as the image. Keying pointerInput on brush restarts detection, so the handlers
                // paint with the current brush.
                Canvas(Modifier.fillMaxWidth().aspectRatio(if (preview != null) preview.width.toFloat() / preview.height else 3f / 4f).semantics { contentDescription = "Редактор зон движения. Зелёные — наблюдение, красные — исключение, жёлтые — растительность." }.pointerInput(editable, brush) { detectTapGestures { point ->
                    if (editable) {
                        // A cell is the floor of the scaled position. If COLUMNS is 12 and the
                        // width is 600, x = 130 gives 2.6, which is column 2. Clamping keeps x
                        // equal to the width inside the last column.
                        val column = (point.x * COLUMNS / size.width).toInt().coerceIn(0, COLUMNS - 1)
                        val row = (point.y * ROWS / size.height).toInt().coerceIn(0, ROWS - 1)
                        val updated = latestZones.get().toCharArray()
                        // The index is row-major and matches the drawing loop's index % COLUMNS
                        // and index / COLUMNS. The zone string must hold COLUMNS × ROWS codes.
                        updated[row * COLUMNS + column] = brush
                        // If the paint would leave every cell excluded, it is dropped: the zone
                        // copy and the settings stay as they were, and only the error is shown.
                        if (updated.all { it == 'X' }) zoneError = "Оставьте хотя бы одну ячейку наблюдения"
                        else { zoneError = null; latestZones.set(String(updated)); latestOnChange(latestSettings.copy(zones = String(updated))) }
                    }
                } }.pointerInput(editable, brush) { detectDragGestures { change, _ ->
                    if (editable) {
                        // Consuming each move tells other pointer handlers, such as an enclosing
                        // scroll, to ignore it while zones are painted.
                        change.consume()
                        val column = (change.position.x * COLUMNS / size.width).toInt().coerceIn(0, COLUMNS - 1)
                        val row = (change.position.y * ROWS / size.height).toInt().coerceIn(0, ROWS - 1)
                        val updated = latestZones.get().toCharArray()
                        updated[row * COLUMNS + column] = brush
                        // This applies the same at-least-one-watched-cell rule as the tap handler,
                        // with the condition inverted.
                        if (updated.any { it != 'X' }) { zoneError = null; latestZones.set(String(updated)); latestOnChange(latestSettings.copy(zones = String(updated))) }
                        else zoneError = "Оставьте хотя бы одну ячейку наблюдения"
                    }
                } }) {
                    drawRect(Color(0xFF25332C))
                    // The image is stretched to the canvas, whose aspect ratio already matches the
                    // frame.
                    image?.let { drawImage(it, dstSize = IntSize(size.width.roundToInt(), size.height.roundToInt())) }
                    val cellWidth = size.width / COLUMNS
                    val cellHeight = size.height / ROWS
                    settings.zones.forEachIndexed { index, zone ->
                        val fill = when (zone) { 'V' -> Color.Yellow to 0.4f; 'X' -> Color.Red to 0.55f; else -> Color.Green to 0.08f }
                        drawRect(fill.first.copy(alpha = fill.second), Offset((index % COLUMNS) * cellWidth, (index / COLUMNS) * cellHeight), Size(cellWidth, cellHeight))
                    }
                    // COLUMNS + 1 lines are drawn so that both outer edges get a border.
                    repeat(COLUMNS + 1) { drawLine(Color.White.copy(alpha = 0.4f), Offset(it * cellWidth, 0f), Offset(it * cellWidth, size.height)) }
                    repeat(ROWS + 1) { drawLine(Color.White.copy(alpha = 0.4f), Offset(0f, it * cellHeight), Offset(size.width, it * cellHeight)) }
                }
                zoneError?.let { Text(it, color = MaterialTheme.colorScheme.error) }
                // The reset goes only through onChange; the SideEffect then copies the new zones
                // into latestZones after recomposition.
                OutlinedButton({ onChange(settings.copy(zones = "A".repeat(COLUMNS * ROWS))) }, enabled = editable) { Text("Включить весь кадр") }
                Text("Исключение отключает обнаружение в красной области: человек или автомобиль там также не вызовет запись. Не исключайте проходы и въезды.", style = MaterialTheme.typography.bodySmall)
                Text("Растительность — отдельная отметка, пока без автоматического подавления. AI-сегментация растений и распознавание людей/машин в Android ещё не подключены, поэтому жёлтые зоны продолжают вызывать запись. Это сохраняет наблюдение за объектами среди веток.", style = MaterialTheme.typography.bodySmall)
                // The changed area is shown with one decimal in the default locale.
                Text("Изменения кадра: ${"%.1f".format(runtime.motion.changedPercent)}% · ${runtime.motion.message}", style = MaterialTheme.typography.bodySmall)
                Text("Зоны хранятся отдельно для каждой камеры и профиля. При перемещении телефона разметьте их заново. Анализ движения не распознаёт класс объекта и не является гарантией отсутствия пропусков.", style = MaterialTheme.typography.bodySmall)
            }
    }
}
