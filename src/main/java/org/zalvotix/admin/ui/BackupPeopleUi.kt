/*
 * Composables for the people on a backup server, each person with a fold of their devices, plus
 * removal confirmations and a sheet for adding an admin. Every composition reads people and
 * devices afresh from the controller's backupServers service. Actions such as invite, remove and
 * add run as suspend calls in a scope tied to the composable, and their results come back through
 * c.say or local error state. State keyed on s.id (open folds, the pending invite, the sheet's
 * fields) starts over when a different server is shown.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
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
import androidx.compose.ui.unit.dp

import kotlinx.coroutines.launch

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.health.BsDevice
import org.zalvotix.admin.health.BsPerson
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.plural
import org.zalvotix.admin.bank.DeviceKeys
import androidx.compose.foundation.shape.RoundedCornerShape

// People on a LibreBackup server: the owner and the admins, each with their
// devices. Only the owner adds or removes admins; every admin has full access,
// like the owner.

/** The owner's row says "You" when its name is blank, its id, "owner" or a generated one. */
fun bsPersonName(p: BsPerson): String =
    if (p.isOwner && (p.name.isBlank() || p.name == p.id ||
            p.name.equals("owner", true) || DeviceKeys.looksGenerated(p.name)))
        "You" else p.name

/** "Owner" or "Admin" plus the count; "no devices" when there are none. */
fun bsPersonLine(p: BsPerson, devices: Int): String =
    (if (p.isOwner) "Owner" else "Admin") + " · " +
        if (devices == 0) "no devices" else devices.plural("device")

/**
 * The rows follow the service's order, and only the first row gets i == 0.
 */
@Composable
fun BsPeopleCard(c: Controller, s: Server) {
    val svc = c.backupServers
    val scope = rememberCoroutineScope()
    val devices = svc.devices(s)
    val listed = svc.people(s)
    // With no people listed, a stand-in owner row still shows the devices.
    val people = listed.ifEmpty {
        listOf(BsPerson("owner", "Owner", "owner", devices.size))
    }
    // Only the row with the id "owner" starts unfolded.
    val open = remember(s.id) { mutableStateOf(setOf("owner")) }
    var removingDevice by remember { mutableStateOf<BsDevice?>(null) }
    var removingPerson by remember { mutableStateOf<BsPerson?>(null) }
    // Holds the id of the person whose link is being made, or null, so the busy spinner shows on
    // that row only.
    val inviting = remember(s.id) { mutableStateOf<String?>(null) }

    LpCard {
        CardTitle(LpIcons.users, "People",
            if (devices.isEmpty() && listed.isEmpty()) "None listed yet"
            else people.size.plural("person", "people") + " · " + devices.size.plural("device")) {
            // The arrow shows only when WebLinks returns a link for this server.
            WebLinks.backupServer(c, s, "/people")?.let {
                WebLinkArrow("Open people in LibreBackup", it)
            }
            InfoButton("People",
                "The owner and the admins of ${s.name}. Tap a person to see their devices. " +
                    "Every admin has full access, like the owner: they can see the backups, restore " +
                    "them and manage ${s.name}. Only the owner adds or removes admins. " +
                    "Invite a device makes a one-time link for that person; Remove signs an admin " +
                    "and their devices out of ${s.name} at once.")
        }

        people.forEachIndexed { i, person ->
            val mine = devices.filter {
                // The owner also collects devices tagged "owner". A device whose personId matches
                // no listed person shows on no row.
                it.personId == person.id || (person.isOwner && it.personId == "owner") }
            val opened = person.id in open.value
            PersonFold(
                i == 0,
                bsPersonName(person), bsPersonLine(person, mine.size),
                if (person.isOwner) Lp.green else Lp.cyan,
                opened,
                { open.value = if (opened) open.value - person.id else open.value + person.id },
                {
                    // This is set before the launch so the spinner appears at once, and it is
                    // cleared only after makeDeviceLink returns.
                    inviting.value = person.id
                    scope.launch {
                        svc.makeDeviceLink(s, person.takeIf { listed.isNotEmpty() })
                        inviting.value = null
                    }
                },
                null,
                inviting.value == person.id,
                // Invite is offered only while the server's device work is not busy.
                svc.deviceBusy[s.id] != true,
                "Invite a device",
            ) {
                // An empty fold still shows a line, so an open row never looks blank.
                if (mine.isEmpty()) {
                    Text("No devices yet", color = Lp.faint,
                        style = MaterialTheme.typography.bodySmall)
                }
                mine.forEach { d ->
                    BsDeviceBox(c, s, d) { removingDevice = d }
                }
                // The owner row never offers Remove, which matches the rule that only admins can
                // be removed.
                if (!person.isOwner) {
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                        QuietAction("Remove " + person.name, LpIcons.trash) {
                            removingPerson = person
                        }
                    }
                }
            }
        }

        // Device errors are stored per server id and shown under all the rows.
        svc.deviceError[s.id]?.let { err ->
            Spacer(Modifier.height(Spacing.rowGap))
            NoteLine(err, Lp.amber, LpIcons.warn)
        }

        Spacer(Modifier.height(if (people.isEmpty()) Dim.headerGap else Spacing.rowGap + 4.dp))
        // Writing "addadmin" into the service's sheet map under this server's id is the only
        // effect of this button.
        PillButton("Add an admin", LpIcons.plus,
            { svc.sheet[s.id] = "addadmin" }, Modifier.fillMaxWidth(), PillStyle.PRIMARY)
    }

    // Confirmation before a device or an admin is removed.
    removingDevice?.let { d ->
        val name = d.name?.takeIf { it.isNotBlank() } ?: "this device"
        // The name falls back to "this device" when it is null or blank, so the title always names
        // something.
        ConfirmDialog(
            title = "Remove $name?",
            body = "It is signed out of ${s.name} at once and loses its private " +
                "network and its login. It can be invited again with a new link.",
            confirm = "Remove",
            onConfirm = {
                removingDevice = null
                scope.launch {
                    // The dialog is cleared before this launch, so it closes at once. A non-null
                    // result is error text and goes to c.say with true, and null means success.
                    val err = svc.removeDevice(s, d)
                    if (err != null) c.say(err, true) else c.say("Removed.")
                }
            },
            onDismiss = { removingDevice = null })
    }
    // Works like the device dialog but calls removePerson. Only non-owner rows can set
    // removingPerson.
    removingPerson?.let { p ->
        ConfirmDialog(
            title = "Remove ${p.name}?",
            body = "${p.name} and all their devices are signed out of ${s.name} at once. " +
                "The backups stay. They can be added again as a new admin.",
            confirm = "Remove",
            onConfirm = {
                removingPerson = null
                scope.launch {
                    // The person's devices are not removed one by one here. The single
                    // removePerson call covers them, as the body text says.
                    val err = svc.removePerson(s, p)
                    if (err != null) c.say(err, true) else c.say("Removed.")
                }
            },
            onDismiss = { removingPerson = null })
    }
}

/** The box a device sits in inside a person's fold. */
private fun foldBox(m: Modifier): Modifier = m.fillMaxWidth().darkBox(shape = RoundedCornerShape(12.dp))

/**
 * One device inside a person's fold: its name and key in a box, with Remove on
 * every device but this one.
 */
@Composable
private fun BsDeviceBox(controller: Controller, server: Server, d: BsDevice, onRemove: () -> Unit) {
    // isThisDevice marks the device running the app. It gets a green tint and no Remove button.
    val mine = controller.backupServers.isThisDevice(server, d)
    Row(
        foldBox(Modifier).padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Android devices get a phone icon, all others a monitor.
        val kind = if (d.platform?.lowercase() == "android") LpIcons.phone else LpIcons.monitor
        // The icon has no content description because the name beside it already says what it is.
        Icon(kind, null, tint = if (mine) Lp.green else Lp.cyan,
            modifier = Modifier.size(18.dp))
        Spacer(Modifier.width(10.dp))
        // weight(1f) lets the text take the leftover width, which pushes Remove to the right edge.
        Column(Modifier.weight(1f)) {
            OneLine(d.name?.takeIf { it.isNotBlank() } ?: "A device",
                style = MaterialTheme.typography.bodyMedium)
            // The current device with keyShort "ab12" reads "This device · Key ab12", and another
            // device with no key reads "No key listed".
            Text(
                (if (mine) "This device · " else "") +
                    (d.keyShort?.let { "Key $it" } ?: "No key listed"),
                color = Lp.faint, maxLines = 1, style = MaterialTheme.typography.bodySmall)
        }
        if (!mine) QuietAction("Remove", LpIcons.trash, onRemove)
    }
}

// ── add an admin ────────────────────────────────────────────────────────────

@Composable
fun AddAdminSheet(c: Controller, s: Server, close: () -> Unit) {
    // The sheet takes a name, checks it with personNameOk and calls addAdmin. It closes only on
    // success.
    val svc = c.backupServers
    val scope = rememberCoroutineScope()
    // These three values are keyed on s.id, so a half-typed name or an old error does not carry
    // over to another server.
    var name by remember(s.id) { mutableStateOf("") }
    var error by remember(s.id) { mutableStateOf("") }
    var busy by remember(s.id) { mutableStateOf(false) }

    LpSheet("Add an admin", "Full access to ${s.name}, like you",
        close, icon = LpIcons.users) {
        NoteLine("An admin can see the backups, restore them and manage ${s.name}. " +
            "After adding them, use Invite a device on their row to give them a phone or computer.",
            Lp.muted, LpIcons.infoCircle)
        // Input is cut to 40 characters, and any edit clears the error from the last attempt.
        LpField("Their name", name, { name = it.take(40); error = "" },
            placeholder = "Lena",
            error = name.takeIf { it.isNotBlank() && !svc.personNameOk(it) }
                ?.let { "Letters, digits, spaces, dots and dashes." })
        if (error.isNotBlank()) NoteLine(error, Lp.amber, LpIcons.warn)
        PillButton("Add an admin", LpIcons.plus, {
            scope.launch {
                busy = true
                // addAdmin returns error text or null, and null becomes "" to mean success.
                error = svc.addAdmin(s, name) ?: ""
                busy = false
                if (error.isBlank()) {
                    // The message uses the trimmed name. On failure the sheet stays open and the
                    // note above shows the error.
                    c.say("${name.trim()} is added. Invite a device for them next.")
                    close()
                }
            }
        }, Modifier.fillMaxWidth(), PillStyle.FILLED,
            enabled = svc.personNameOk(name), busy = busy, busyText = "Adding…")
    }
}
