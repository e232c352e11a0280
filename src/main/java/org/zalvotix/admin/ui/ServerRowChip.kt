package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.Color

/** A chip on a server row: its label, tint and an optional tap action. */
internal class ServerRowChip(val text: String, val tint: Color, val go: (() -> Unit)? = null)
