package org.zalvotix.admin.app

/** The lifecycle of a change: preview → running → done or failed. */
enum class ChangePhase { PREVIEW, RUNNING, DONE, FAILED }
