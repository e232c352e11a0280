/*
 * Compose screens that list the servers a scan of this computer's SSH settings found, held in the
 * controller's pcImport hub, and let the user choose which ones to import. ImportScreen reads
 * hub.result: null means the scan has not finished, otherwise it shows an empty state or one
 * FoundServerRow per server. Each row flips its server's ticked flag in place, and the bottom
 * button reads those flags for its label and enabled state. Setting hub.result back to null on
 * leaving or after importing makes the next visit scan again. TickBox draws the square check mark
 * used by each row.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.FoundServer
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.model.Seed

// Bring servers in from this computer's own SSH settings.
//
// The settings are scanned once on entry, a list is shown, and only the servers
// left ticked (and not added yet) are imported. Optionally the OVH key from this
// computer is copied into the secret store as well.
@Composable
fun ImportScreen(c: Controller) {
    val hub = c.pcImport
    // Keyed on Unit, so this runs once per entry, and it skips the scan when an earlier result is
    // still held.
    LaunchedEffect(Unit) { if (hub.result == null) hub.scan() }
    val found = hub.result
    // Remembered, so the check is made once per entry; a change while the screen is open does not
    // show or hide the key row.
    val legacyAvailable = remember { c.legacyAvailable() }
    // The switch starts on whenever the key can be copied, so the import includes it unless the
    // user turns it off.
    var useKey by remember { mutableStateOf(legacyAvailable) }

    // Clearing the result before going back is what makes the LaunchedEffect above scan again on
    // the next visit.
    fun leave() { hub.result = null; c.goBack() }

    Column(Modifier.fillMaxSize()) {
        Page {
            Header("Import from this PC", "Servers in your SSH settings", ::leave) {
                TouchIconButton({ hub.scan() }) { Icon(LpIcons.refresh, "Look again") }
            }
            Column(
                Modifier.weight(1f)
                    .verticalScroll(rememberPaneScroll())
                    .padding(horizontal = Spacing.pagePadding, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(Spacing.cardGap),
            ) {
                when {
                    found == null -> PageLoading("Reading this PC's SSH settings…")
                    // configFound tells an empty list apart from no settings file at all, and each
                    // case gets its own message.
                    found.servers.isEmpty() -> PageState(
                        icon = LpIcons.terminal,
                        title = "No servers found",
                        body = if (found.configFound)
                            "Your SSH settings list no server with an address."
                        else
                            "This PC has no SSH settings file yet.",
                    )
                    else -> {
                        PageState(
                            icon = LpIcons.download,
                            title = ImportWords.found(found.servers.size),
                            body = "Their keys come with them. Nothing on the servers changes.",
                        )
                        PageCard(icon = LpIcons.server, title = "Servers found") {
                            found.servers.forEach { row -> FoundServerRow(c, row) }
                        }
                    }
                }
                if (legacyAvailable) {
                    PageRow(
                        icon = LpIcons.key,
                        title = "OVH key from this computer",
                        subtitle = "Copied into the secret store",
                        tone = TileTone.AMBER,
                        showChevron = true,
                        trailing = {
                            LpSwitch(
                                checked = useKey, onChange = { useKey = it },
                                contentDescription = "Use the OVH key",
                            )
                        },
                    )
                }
            }
            Column(Modifier.fillMaxWidth().padding(Spacing.pagePadding)) {
                // Rows already added are left out even when ticked. With three rows where one is
                // unticked and one has addedAs set, add.size is 1, which sets the button label.
                val add = (found?.servers ?: emptyList()).filter { it.ticked && it.addedAs == null }
                PrimaryButton(
                    ImportWords.button(add.size), LpIcons.download,
                    onClick = {
                        val needKey = legacyAvailable && useKey
                        if (needKey) c.importCandidates(emptyList(), true)
                        val added = hub.import()
                        hub.result = null
                        c.screen = Screen.Home
                        if (added > 0) c.say(
                            if (added == 1) "Added 1 server."
                            else "Added $added servers."
                        )
                    },
                    enabled = add.isNotEmpty() || (legacyAvailable && useKey),
                    busy = hub.importing,
                )
            }
        }
    }
}

@Composable
private fun FoundServerRow(controller: Controller, row: FoundServer) {
    // A server already added is shown dimmed and cannot be clicked, so it cannot be picked a
    // second time.
    val present = row.addedAs != null
    val preset = Seed.preset(row.alias)
    // A preset name from Seed wins; otherwise the alias is passed to the controller's prettyName.
    val name = preset?.name ?: controller.prettyName(row.alias)

    Box(modifier = Modifier.alpha(if (present) 0.55f else 1f)) {
        EntryBox(
            modifier = Modifier.clip(RoundedCornerShape(14.dp))
                .clickable(
                    enabled = !present,
                    role = Role.Checkbox,
                ) { row.ticked = !row.ticked },
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // For added servers the box shows unchecked even if ticked is still true.
                TickBox(checked = row.ticked && !present, enabled = !present)
                Spacer(Modifier.width(12.dp))
                Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(2.dp)) {
                    Text(name, maxLines = 1, style = MaterialTheme.typography.bodyLarge.copy(
                        color = Lp.strong, fontWeight = FontWeight.SemiBold,
                    ))
                    Text(
                        ImportWords.line(row),
                        color = Lp.faint, maxLines = 2,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // Not every row has a tag; the chip and its spacer appear only when
                // ImportWords.tag returns a word and a rank.
                ImportWords.tag(row)?.let { (word, rank) ->
                    Spacer(Modifier.width(8.dp))
                    MetaChip(word, null, rank)
                }
            }
        }
    }
}

/** A round-cornered check square. Hand-drawn (no stock material3 Checkbox). */
@Composable
private fun TickBox(checked: Boolean, enabled: Boolean) {
    val p = Look.palette
    val shape = RoundedCornerShape(7.dp)
    Box(
        modifier = Modifier.size(24.dp)
            .clip(shape)
            .then(if (checked) Modifier.background(p.accent) else Modifier)
            .then(
                if (enabled)
                    Modifier.border(2.dp, p.accent, shape)
                else Modifier
            ),
        contentAlignment = Alignment.Center,
    ) {
        if (checked) Icon(
            LpIcons.check, contentDescription = null, Modifier.size(16.dp),
            tint = lerp(p.card3, Color.Black, 0.3f),
        )
    }
}
