package com.daltatra.edge

internal fun saveConfig(next: EdgeConfig, app: EdgeApplication) {
    EdgeValidation.config(next)
    // LAN access requires TLS material to be available.
    check(!(next.lanEnabled && app.settings.tlsContext() == null))
    // Persisted only if both checks pass. Either failure throws before anything is saved.
    app.settings.save(next)
}
