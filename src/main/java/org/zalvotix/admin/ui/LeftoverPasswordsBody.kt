/*
 * Builds the leftover-passwords card: a header tagged "Loose", a gap, then one amber row for each
 * disk that has extra passwords, with the first row highlighted. Each row shows its extra-password
 * count, from state.extras.size, and the disk's lowercased title and device. Each row also gets a
 * Remove button. All buttons share removeDev and write the chosen device into it.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import org.zalvotix.admin.app.DiskKeyView
import org.zalvotix.admin.app.DiskState
import org.zalvotix.admin.model.plural

/** Leftover passwords open a disk but are held by nobody — each names the disk it
 *  was found on. */
internal fun LeftoverPasswordsBody(
    extras: List<DiskState>,
    view: DiskKeyView,
    removeDev: MutableState<String?>,
): @Composable ColumnScope.() -> Unit = {
        CardTitle(
            icon = LpIcons.warn,
            title = "Leftover passwords",
            subtitle = "Open a disk, but nobody has them",
            trailing = LooseTag,
        )
        Spacer(Modifier.height(Dim.headerGap))
        extras.forEachIndexed { index, state ->
            SRow(
                icon = LpIcons.warn,
                title = "${state.extras.size.plural("extra password")} nobody has",
                line = "On ${state.disk.title.lowercase()} · ${state.disk.dev}",
                highlighted = index == 0,
                tint = Lp.amber,
                chip = RemovePasswordButton(state, view, removeDev),
            )
        }
}


/**
 * One shared composable lambda fills the header's trailing slot.
 */
private val LooseTag = @Composable { Tag("Loose", Lp.amber) }
