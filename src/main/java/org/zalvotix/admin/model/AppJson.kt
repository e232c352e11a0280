package org.zalvotix.admin.model

import kotlinx.serialization.json.Json

/** The app's one JSON setup: saved state and the servers' JSON replies, where unknown keys are skipped. */
val appJson = Json { ignoreUnknownKeys = true; encodeDefaults = true }
