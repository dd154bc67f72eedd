/*
 * Serves as a Compose disposable-effect result whose dispose() detaches the given observer from
 * the activity's lifecycle.
 */
package com.daltatra.edge

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver

class OnDisposeObserverResult(
        private val activity: MainActivity,
        private val observer: LifecycleEventObserver
) : DisposableEffectResult {
    override fun dispose() = activity.lifecycle.removeObserver(observer)
}
