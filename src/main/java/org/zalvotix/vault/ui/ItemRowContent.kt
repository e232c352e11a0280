/*
 * Draws one vault item row inside a width-aware box: a header with an optional selection check,
 * icon tile, title, favourite star and action buttons, then a detail line, status chips and, on
 * narrow widths, a row of copy buttons. The available width decides where up to two quick copies
 * appear, and selection mode hides every action. All copying goes through copyAction with a label,
 * the item and the value. The overflow button only sets the shared menu flag, leaving the menu
 * itself to the caller.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.Image
import androidx.compose.ui.graphics.ImageBitmap

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import org.zalvotix.admin.ui.Lp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.MetaChip
import org.zalvotix.vault.core.Kind
import org.zalvotix.vault.core.VaultItem

/**
 * The class is itself the composable content lambda, so the row's inputs are fixed when it is
 * built and read on each invoke.
 */
internal class ItemRowContent(
    private val item: VaultItem,
    private val waiting: Boolean,
    private val apart: String?,
    private val copyAction: (String, VaultItem, String) -> Unit,
    private val selected: Boolean,
    private val view: ServerView,
    private val model: VaultModel,
    private val menu: MutableState<Boolean>,
) : @Composable (BoxWithConstraintsScope) -> Unit {
    @Composable
    override fun invoke(scope: BoxWithConstraintsScope) {
        // Below NARROW_ROW the copies leave the header and become full-width buttons under the
        // row.
        val n = scope.maxWidth < NARROW_ROW
        // At most two quick copies are shown, so an item with four copyable fields shows only the
        // first two.
        val copies = quickCopies(item).take(2)

        Column(verticalArrangement = Arrangement.spacedBy(6.dp), horizontalAlignment = Alignment.Start) {
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.CenterVertically) {
                // The check is ticked when this item's id is in the view's selected set.
                if (selected) RoundCheck(item.id in view.selected)
                val site = item.sites.firstOrNull()
                // Only a login with at least one site gets a fetched icon, taken from its first
                // site; every other item passes null.
                val siteIcon =
                    if (item.kind == Kind.LOGIN && site != null)
                        model.siteIcons.icon(view.conn, site)
                    else null
                IconTile { ItemRowIconContent(siteIcon, item) }

                Row(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        titleOf(view, item),
                        style = MaterialTheme.typography.bodyLarge,
                        color = Lp.strong, fontWeight = FontWeight.SemiBold,
                        maxLines = 1, softWrap = false, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f, fill = false),
                    )
                    if (item.favorite) {
                        Icon(
                            LpIcons.star,
                            contentDescription = "Favourite",
                            tint = Lp.amber,
                            modifier = Modifier.size(14.dp),
                        )
                    }
                }

                if (!selected) {
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                        if (!n) copies.forEach { cp ->
                            SmallIconButton(cp.icon, "Copy the ${cp.label}") { copyAction(cp.label, item, cp.value) }
                        }
                        // Setting the shared flag is all this does; the menu is neither built nor
                        // closed here.
                        SmallIconButton(LpIcons.moreH, "More for ${titleOf(view, item)}") { menu.value = true }
                    }
                }
            }

            // The parts are joined with " · ", so waiting with an apart of "b" gives "Waiting to
            // save · b". When not waiting and apart is empty, the result is empty and no line is
            // drawn.
            val parts = listOfNotNull(if (waiting) "Waiting to save" else null, apart)
            val detail = parts.joinToString(" · ")
            if (detail.isNotEmpty())
                OneLine(detail, MaterialTheme.typography.bodySmall, Lp.faint, Modifier.fillMaxWidth())

            if (item.retired)
                MetaChip("No longer used", null, tint = Lp.cyan, height = 20.dp)
            if (item.kind == Kind.LOGIN && item.totp.isNotEmpty())
                // The code chip hands its copied value to copyAction under the fixed label
                // "one-time code".
                CodeChip(item.totp) { copyAction("one-time code", item, it) }

            // Narrow rows show the quick copies as a full-width row underneath
            if (n && !selected && copies.isNotEmpty()) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top,
                    modifier = Modifier.fillMaxWidth()) {
                    copies.forEach { cp ->
                        CopyButton(cp, modifier = Modifier.weight(1f)) { copyAction(cp.label, item, cp.value) }
                    }
                }
            }
        }
    }
}

/** The row's picture: the site's own icon when one was fetched, else the icon of the item's kind. */
@Composable
internal fun ItemRowIconContent(siteIcon: ImageBitmap?, item: VaultItem) {
    if (siteIcon != null) Image(siteIcon, null, Modifier.size(24.dp))
    else Icon(kindIcon(item.kind), null, Modifier.size(22.dp))
}
