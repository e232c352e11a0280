/*
 * Builds the page that asks whether to back up the offered servers on bs. ticked holds the chosen
 * source ids. "Back up" hands those servers to the controller's backupLinks and then calls the
 * installer's go with "bslink". "Not now" puts off every offer and finishes the installer.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.AddKind
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.LinkOffer
import org.zalvotix.admin.install.Installer
import org.zalvotix.admin.model.Server

internal class BackupReadyPageBlock(
    private val offers: List<LinkOffer>,
    private val ticked: MutableState<Set<String>>,
    private val c: Controller,
    private val bs: Server,
    private val ins: Installer
) {
    /**
     * The label counts the ticked ids: one gives "Back up this 1" and three give "Back up these
     * 3"; with none ticked, num > 0 is false for the button.
     */
    val content: @Composable ColumnScope.() -> Unit = {
        Row(verticalAlignment = Alignment.CenterVertically) {
            KindMark(AddKind.BACKUPS, 40.dp)
            Spacer(Modifier.width(12.dp))
            Text(
                "Back up your servers on " + bs.name + "?",
                Modifier.weight(1.0f),
                color = Lp.strong,
                style = MaterialTheme.typography.titleSmall
            )
        }
        // One row per offered server; ticking adds or removes its id from the selection.
        for (offer in offers) {
            // Assigning a new Set lets MutableState see the change and recompose; adding an id
            // already present, or removing one that is absent, changes nothing.
            CheckRow(ticked.value.contains(offer.source.id), offer.source.name) { checked ->
                ticked.value = if (checked) ticked.value + offer.source.id else ticked.value - offer.source.id
            }
        }
        VSpace(6)
        val num = ticked.value.size
        val str = "Back up " + (if (num == 1) "this 1" else "these " + num)
        PillButton(
            str,
            LpIcons.Check,
            {
                // Only ticked offers are sent, in offer order; ticked ids that match no offer are
                // dropped.
                c.backupLinks.open(bs, offers.filter { ticked.value.contains(it.source.id) }.map { it.source })
                ins.go("bslink")
            },
            Modifier.fillMaxWidth(),
            PillStyle.FILLED,
            num > 0
        )
        PillButton(
            "Not now",
            LpIcons.ArrowRight,
            {
                // Offers are put off whether they are ticked or not.
                for (offer in offers) {
                    putOff(c, offer)
                }
                ins.finish()
            },
            Modifier.fillMaxWidth(),
            PillStyle.OUTLINED
        )
    }
}
