package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

// Runs an open group's content inside its column.
@Composable fun OpenGroupContent(it: ColumnScope, content: @Composable ColumnScope.() -> Unit) = content(it)
