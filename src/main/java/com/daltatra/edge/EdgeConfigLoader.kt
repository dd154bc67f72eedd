package com.daltatra.edge

/** Loads the edge configuration from settings. */
internal suspend fun loadEdgeConfig(app: EdgeApplication): EdgeConfig = app.settings.load()
