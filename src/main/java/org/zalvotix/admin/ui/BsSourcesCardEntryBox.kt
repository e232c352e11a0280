package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import org.zalvotix.admin.health.BsSource
import org.zalvotix.admin.health.Light

/**
 * One source's Sources list entry: a RowLayout with the icon badge leading
 * and the name, caption and tag as content.
 */
internal class BsSourcesCardEntryBox(
    private val tint: Color,
    private val x: BsSource,
    private val now: Long,
    private val doing: String?,
    private val tag: String,
    private val light: Light,
) {
    @Composable
    fun ColumnScope.Content() {
            RowLayout(
                false,
                true,
                {
                    // The state tint colours the badge regardless of doing.
                    BsSourcesCardIconBadge(tint).Content()
                },
                {
                    // with() brings the content's ColumnScope extension into reach. The badge and
                    // the content get the same tint.
                    with(BsSourcesCardRowContent(x, now, doing, tag, light, tint)) { Content() }
                },
                {},
            )
    }
}
