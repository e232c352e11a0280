/*
 * Compose screens for renaming a server and managing its ssh names, all backed by the controller's
 * sshNames hub. RenameScreen keeps the typed name in local state and asks the hub for a preview
 * plan. Once a plan matching that name exists, the screen offers Rename, which applies the plan.
 * Undo is shown only while no plan is pending. NameWithDice fills the name field from the hub's
 * dice, turning the icon once before the name is set. SshNamesCard lists a server's names and
 * either adds names or offers the Include line, depending on includeOk. Hub calls return a string
 * on a problem, and that string is shown as an amber note.
 */
package org.zalvotix.admin.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.RenameChange
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.app.SshFile
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.SshName
import org.zalvotix.admin.app.RenameUndo
import org.zalvotix.admin.app.SshNamesHub
import androidx.compose.animation.core.AnimationVector1D
import androidx.compose.animation.core.tween
import androidx.compose.ui.draw.rotate

/**
 * The name field plus a dice that picks a name. The hostname derived from the
 * name is shown underneath.
 */
@Composable
fun NameWithDice(
    c: Controller,
    serverId: String?,
    value: String,
    onChange: (String) -> Unit,
    label: String = "Name",
) {
    // Holds the dice's total rotation in degrees; each roll adds 360 (0, then 360, then 720), so
    // it is never reset and the icon ends every turn upright.
    var spin = remember { Animatable(0f) }
    // Tied to this composition, so a spin still running is cancelled when the field leaves the
    // screen.
    var scope = rememberCoroutineScope()

    // With reducedMotion the name is picked at once; otherwise the coroutine finishes the turn
    // first and only then changes the name.
    LpField(
        label = label, value = value, onValue = onChange, placeholder = "Your own name",
        icon = LpIcons.server,
        trailing = {
            TouchIconButton(onClick = {
                if (reducedMotion) onChange(c.sshNames.dice(serverId))
                else scope.launch {
                    spinDice(spin, onChange, c, serverId)
                }
            }) {
                SpinIcon(spin)
            }
        },
    )

    // The hostname chip appears only for a non-blank name and shows SshFile.slug of the text as
    // typed.
    if (value.isNotBlank()) {
        Spacer(Modifier.height(8.dp))
        MetaChip("Hostname · ${SshFile.slug(value)}")
    }
}

/**
 * Maps the change's icon key to an icon; "vault" shows the lock, and any key not listed falls back
 * to the info circle.
 */
internal fun changeIcon(ch: RenameChange): ImageVector = when (ch.icon) {
    "terminal" -> LpIcons.terminal
    "server" -> LpIcons.server
    "globe" -> LpIcons.globe
    "phone" -> LpIcons.phone
    "vault" -> LpIcons.lock
    else -> LpIcons.infoCircle
}

/**
 * Renames a server: the plan of what will change is shown before the rename runs,
 * and undo is offered while no plan is pending.
 */
@Composable
fun RenameScreen(c: Controller, serverId: String) {
    // If the server is gone, the screen switches to Home and this composition draws nothing.
    val s = c.servers.firstOrNull { it.id == serverId }
    if (s == null) {
        c.screen = Screen.Home
        return
    }

    val ctl = c.sshNames
    // Keyed on serverId, so the field resets for another server; it starts from a pending plan's
    // newName for this server, else the current name, and typing replaces it from then on.
    var name by remember(serverId) { mutableStateOf(ctl.plan?.takeIf { it.serverId == serverId }?.newName ?: s.name) }
    // A plan made for another server or name is ignored, and this screen then acts as if none is
    // pending.
    val plan = ctl.plan?.takeIf { it.serverId == serverId && it.newName.trim() == name.trim() }

    Column(Modifier.fillMaxSize()) {
        Page {
            // While a plan is pending, the title uses the plan's oldName rather than the server's
            // current name.
            Header(
                title = "Rename ${plan?.oldName ?: s.name}",
                subtitle = "Everything named after it changes too",
                onBack = { c.goBack() },
                badge = s,
            )

            Column(
                Modifier.weight(1f).verticalScroll(rememberPaneScroll()).padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                IntroCard(
                    LpIcons.edit,
                    "Renaming changes the name here and everything named after it. You see what will change before anything happens.",
                )

                // The name card is highlighted only while no plan is pending, when choosing a name
                // is the next step.
                LpCard(highlight = plan == null) {
                    NameWithDice(
                        c, serverId, name, { name = it },
                        label = "New name",
                    )
                }

                // The hub's message, such as a failed apply or undo, shows whenever it is
                // non-blank, whichever server it came from.
                if (ctl.message.isNotBlank()) {
                    NoteLine(ctl.message, Lp.amber, LpIcons.warn)
                }

                if (plan != null) {
                    LpCard { with(RenamePlanCard(plan)) { Content() } }
                }

                // Undo is offered only for this server and only with no plan pending, so a preview
                // hides undo until the plan is applied or the name is changed away from it.
                val undo = ctl.undo?.takeIf { it.serverId == serverId && plan == null }
                if (undo != null) {
                    LpCard { UndoContent(undo, c, ctl, name, serverId) }
                }
            }

            Column(Modifier.fillMaxWidth().padding(16.dp)) {
                // Preview is enabled only for a non-blank name whose trimmed form differs from the
                // current name, e.g. "web " for server "web" stays disabled; editing the name
                // after a preview drops the plan and brings this button back.
                if (plan == null) {
                    PrimaryButton(
                        "Preview", LpIcons.search,
                        { ctl.preview(s, name) },
                        enabled = name.trim() != s.name && name.isNotBlank(),
                    )
                } else {
                    // Runs on the controller's scope rather than this composition's, so the rename
                    // continues if the screen is left; the button shows loading while the hub is
                    // busy.
                    PrimaryButton(
                        "Rename", LpIcons.check,
                        { c.scope.launch { renameNow(ctl, c, serverId) } },
                        loading = ctl.busy,
                    )
                }
            }
        }
    }
}

/**
 * The ssh names of a server, with adding a name, or the Include line when
 * ~/.ssh/config doesn't read ~/.ssh/config.d.
 */
@Composable
fun SshNamesCard(c: Controller, s: Server) {
    val ctl = c.sshNames
    // The whole card is hidden while the hub reports the names unavailable.
    if (!ctl.available) return

    var clip = LocalClipboardManager.current
    // All form state is keyed on the server id, so switching servers starts with an empty field
    // and no error.
    var adding by remember(s.id) { mutableStateOf("") }
    var editing by remember(s.id) { mutableStateOf<String?>(null) }
    var renameTo by remember(s.id) { mutableStateOf("") }
    var error by remember(s.id) { mutableStateOf<String?>(null) }

    LpCard {
        CardTitle(
            LpIcons.terminal, "SSH names",
            "Type ssh and a name in a terminal",
        ) {
            SshNamesSubtitle(s)
        }

        // With no stored names, the server's sshAlias, if any, becomes a single entry of kind
        // "yours"; current names sort before old ones (false before true), then by kind.
        val names = s.sshNames.ifEmpty { listOfNotNull(s.sshAlias?.let { SshName(it, "yours") }) }
            .sortedWith(compareBy({ it.old }, { it.kind }))

        VSpace(10)

        if (names.isEmpty()) {
            Text("None yet.", color = Lp.faint, style = MaterialTheme.typography.bodySmall)
        }

        names.forEachIndexed { i, n ->
            ListRowItem(
                icon = if (n.unlock) LpIcons.unlock else LpIcons.terminal,
                iconColor = if (n.old) Lp.muted else if (n.unlock) Lp.violet else Lp.cyan,
                first = i == 0,
                main = {
                    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Text(
                            n.name, color = if (n.old) Lp.muted else Lp.text,
                            style = MaterialTheme.typography.labelMedium,
                            maxLines = 1, overflow = TextOverflow.Ellipsis,
                        )
                        // The chip is violet for unlock names; its text comes from kindLabel.
                        MetaChip(kindLabel(n), color = if (n.unlock) Lp.violet else Lp.faint)
                        if (!n.old) {
                            // Copies whatever the hub's share returns for the server, not this
                            // row's name; a null result leaves the clipboard unchanged.
                            TinyIconButton(LpIcons.copy, tint = Lp.faint, onClick = {
                                var share = ctl.share(s)
                                if (share != null) clip.setText(AnnotatedString(share))
                            })
                        }
                    }
                    Text(
                        n.file, color = Lp.faint,
                        fontFamily = FontFamily.Monospace, fontSize = 10.sp,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                },
                trailing = {
                    if (!n.old) {
                        Row {
                            // Tapping the same row's edit button again clears editing; either tap
                            // resets renameTo to that name.
                            TouchIconButton(
                                onClick = { editing = if (editing == n.name) null else n.name; renameTo = n.name },
                                size = 32.dp,
                            ) {
                                Icon(LpIcons.edit, null, tint = Lp.faint, modifier = Modifier.size(14.dp))
                            }
                            // remove returns a problem string or null, so a successful removal
                            // also clears an earlier error.
                            TouchIconButton(
                                onClick = {
                                    error = ctl.remove(s, n.name)
                                },
                                size = 32.dp,
                            ) {
                                Icon(LpIcons.cancel, null, tint = Lp.faint, modifier = Modifier.size(14.dp))
                            }
                        }
                    }
                },
            )
        }

        // Any error from remove, addInclude or add shows here, below the list.
        error?.let { VSpace(8); NoteLine(it, Lp.amber, LpIcons.warn) }

        VSpace(12)

        // Without the Include line, the add field is replaced by a button that adds it; its result
        // goes into error like the other hub calls.
        if (!ctl.includeOk()) {
            NoteLine(
                "~/.ssh/config doesn't read ~/.ssh/config.d, so names can't be added.",
                Lp.amber, LpIcons.infoCircle,
            )
            VSpace(8)
            PillButton(
                "Add the Include line", LpIcons.plus,
                { error = ctl.addInclude() },
                modifier = Modifier.fillMaxWidth(),
                style = PillStyle.OUTLINED,
            )
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                    // The placeholder suggests the slug of the server's name.
                    LpField(
                        label = "Add a name",
                        value = adding,
                        onValue = { adding = it },
                        placeholder = SshFile.slug(s.name),
                        filter = Typing.lowerNoSpaces(),
                    )
                }
                Spacer(Modifier.width(8.dp))
                PillButton(
                    "Add", LpIcons.plus,
                    {
                        // The field is cleared only when add succeeds, so rejected text stays for
                        // correcting.
                        error = ctl.add(s, adding)
                        if (error == null) adding = ""
                    },
                    modifier = Modifier.width(110.dp),
                    style = PillStyle.TONAL,
                    enabled = adding.isNotBlank(),
                )
            }
        }
    }
}

/** One turn of the dice, then the name it lands on. */
private suspend fun spinDice(spin: Animatable<Float, AnimationVector1D>, onChange: (String) -> Unit, c: Controller, serverId: String?) {
    // Turns one more full circle over 450 ms; if the coroutine is cancelled, animateTo throws and
    // no name is picked.
    spin.animateTo(spin.value + 360f, tween(450))
    onChange(c.sshNames.dice(serverId))
}

/** The dice, turned by [spin]. */
@Composable
private fun SpinIcon(spin: Animatable<Float, AnimationVector1D>) {
    // Reading spin.value here redraws the icon at each animation frame.
    Icon(LpIcons.dice, "Pick a name", Modifier.size(20.dp).rotate(spin.value), tint = Lp.cyan)
}

/** The last rename, and the way to take it back. */
@Composable
private fun UndoContent(undo: RenameUndo, c: Controller, ctl: SshNamesHub, name: String, serverId: String) {
    // The title uses the names stored in the undo record, not the field's current text.
    CardTitle(LpIcons.refresh, "Renamed ${undo.oldName} to ${undo.newName}", "Everything can go back to how it was")
    VSpace(10)
    // Enabled only when the hub isn't busy, the undo belongs to this screen's server and the name
    // field isn't blank.
    PillButton("Undo the rename", LpIcons.refresh, {
        // undoLast returns a message or null; a message is put on the hub, where RenameScreen
        // shows it.
        c.scope.launch { ctl.undoLast()?.let { ctl.message = it } }
    }, Modifier.fillMaxWidth(), PillStyle.OUTLINED, enabled = !ctl.busy && serverId == undo.serverId && name.isNotBlank())
}

/** Runs the previewed plan; a problem shows on the page. */
private suspend fun renameNow(ctl: SshNamesHub, c: Controller, serverId: String) {
    // Checked when the coroutine runs, so a plan made for another server is never applied from
    // this screen.
    if (ctl.plan?.serverId != serverId) return
    // apply returns null on success; any problem becomes the hub message shown on the page.
    ctl.apply()?.let { ctl.message = it }
}

/** Where the app keeps the names, and why some are marked. */
@Composable
private fun SshNamesSubtitle(s: Server) {
    // Explains the two files a name can live in and that old names keep working until removed.
    InfoButton("SSH names",
        "Each name is a Host entry for ${s.name}. The app keeps its own in ~/.ssh/config.d; " +
            "yours stay in ~/.ssh/config. Old names keep working until you remove them.")
}

/** A small icon button. */
@Composable
private fun TinyIconButton(icon: ImageVector, tint: Color, onClick: () -> Unit) {
    // A 32 dp touch target around a 14 dp icon with no content description.
    TouchIconButton(onClick, 32.dp) { Icon(icon, null, Modifier.size(14.dp), tint = tint) }
}

/** The file a name is kept in. */
private val SshName.file: String get() = if (mine) "~/.ssh/config.d" else "~/.ssh/config"

/** What kind of ssh name [n] is, as a chip says it. */
private fun kindLabel(n: SshName): String = when {
    // Order decides the label: an old name reads "Old" even if it is also an unlock or the app's
    // own.
    n.old -> "Old"
    n.unlock -> "Unlock"
    n.mine -> "The app's"
    else -> "Yours"
}
