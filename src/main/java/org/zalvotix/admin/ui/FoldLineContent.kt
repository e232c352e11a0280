package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable

// Runs a fold line's content inside its column.
@Composable fun FoldLineContent(it: ColumnScope, content: @Composable ColumnScope.() -> Unit) = content(it)
