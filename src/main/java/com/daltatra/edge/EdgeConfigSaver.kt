/*
 * Returns a save callback that reads busy and config at each call and passes them to saveConfig
 * with setters; a null error becomes an empty localError.
 */
package com.daltatra.edge

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope

internal fun edgeConfigSaver(
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    config: MutableState<EdgeConfig?>,
    localError: MutableState<String>,
    app: EdgeApplication,
): (EdgeConfig) -> Unit = {
    saveConfig(scope, busy.value, config.value, app, { busy.value = it }, { config.value = it }, { localError.value = it.orEmpty() }, it)
}
