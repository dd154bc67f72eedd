package com.daltatra.edge

/** Reads the certificate fingerprint from settings. */
internal suspend fun readFingerprint(app: EdgeApplication): String =
    app.settings.certificateFingerprint()
