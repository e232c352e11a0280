/*
 * Renders a server's people card and the sheet used to invite someone. ServerPeopleCard reads
 * people and open invites for the server from the controller's people hub, and loads the invites
 * only when SSH is available. It lists each person with their open invites under them, and each
 * invite row opens an options sheet to resend or cancel it. InviteSomeoneSheet moves an InviteFlow
 * from PICK through MAKING to READY, where it shows the QR code, the share and copy buttons, an
 * expiry note and an optional email form. The small private composables lay out the row of choices
 * and the text in the entry box, and suspending hub and flow calls are launched in the
 * composition's coroutine scope.
 */
package org.zalvotix.admin.ui

import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.draw.clip
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.border
import androidx.compose.foundation.background
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.IconButton
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.InviteFlow
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.health.People
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.plural
import org.zalvotix.admin.qr.Qr
import java.util.TimeZone

/** One line under a person: their role or apps, then their devices. */
fun personLine(p: People.Person): String = buildList {
    // The first part is chosen in order: owner beats admin, and admin beats the app count, so
    // someone who is both owner and admin shows "Owner". A person with no other role and no apps
    // shows "No apps yet".
    add(
        when {
            p.owner -> "Owner"
            p.admin -> "Admin"
            p.apps.isEmpty() -> "No apps yet"
            else -> p.apps.size.plural("app")
        },
    )
    // A null device list means the devices haven't been learned yet. A list, even an empty one, is
    // counted below.
    val devices = p.devices
    add(
        if (devices == null) {
            "Devices not known yet"
        } else {
            // Devices whose app flag is false count as computers and the rest as apps, and the two
            // are added back together. The total is therefore always devices.size; for example, 2
            // computers and 1 app give 3.
            val computers = devices.count { !it.app }
            // If plural gives null for the total, the line falls back to the same "not known yet"
            // text. The role part and the devices part are joined with a middle dot.
            val apps = devices.size - computers
            (computers + apps).plural("device") ?: "Devices not known yet"
        },
    )
}.joinToString(" · ")

/** A quiet line in the card when there is nothing to list. */
@Composable
private fun Lp.dimNote(text: String) {
    // The Lp receiver is what gives unqualified access to the faint colour.
    Text(text, color = faint, style = MaterialTheme.typography.bodySmall)
}

/** One choice in [SegTabs]: its id, its label and a short line under it. */
private class SegTab(val id: String, val label: String, val sub: String? = null)

/** A row of choices, one picked at a time; scrolls sideways when they don't fit. */
@Composable
private fun SegTabs(tabs: List<SegTab>, selected: String?, onPick: (String) -> Unit) {
    /**
     * The remembered scroll state keeps the sideways position across recompositions, and the
     * choices sit 8dp apart.
     */
    Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        for (t in tabs) {
            // A tab shows as picked when its id equals selected. A null selected highlights none,
            // and tabs that share an id would all highlight together.
            val on = t.id == selected
            val shape = RoundedCornerShape(12.dp)
            Column(
                Modifier.clip(shape)
                    .background(if (on) Lp.cyanSoft else Lp.card)
                    .border(1.dp, if (on) Lp.cyan else Lp.cardBorder, shape)
                    .selectable(on, role = Role.Tab) { onPick(t.id) }
                    .padding(horizontal = 12.dp, vertical = 8.dp),
            ) {
                Text(t.label, color = Lp.ink, style = MaterialTheme.typography.bodyMedium)
                // The second line is drawn only when the tab has a sub text.
                t.sub?.let { Text(it, color = Lp.faint, style = MaterialTheme.typography.bodySmall) }
            }
        }
    }
}

/** A line of text in an entry box: strong, plain or dim. */
@Composable
private fun BoxText(text: String, strong: Boolean = false, dim: Boolean = false) {
    // strong is checked before dim, so when both are true the text gets the strong colour and
    // SemiBold weight.
    Text(
        text,
        color = if (strong) Lp.strong else if (dim) Lp.faint else Lp.ink,
        style = MaterialTheme.typography.bodyMedium,
        fontWeight = if (strong) FontWeight.SemiBold else null,
    )
}

/** A small heading in an entry box. */
@Composable
private fun BoxTitle(text: String) {
    Text(text, color = Lp.strong, style = MaterialTheme.typography.titleSmall)
}

/** A bulleted line in an entry box. */
@Composable
private fun BoxBullet(text: String) {
    Row {
        // The bullet sits in a fixed 16dp column, so every bullet's text starts at the same place.
        Text("\u2022", Modifier.width(16.dp), color = Lp.muted, style = MaterialTheme.typography.bodyMedium)
        Text(text, color = Lp.ink, style = MaterialTheme.typography.bodyMedium)
    }
}

/** The space between groups of lines in an entry box. */
@Composable
private fun BoxGap() {
    Spacer(Modifier.height(8.dp))
}

// —— the People card ——————————————————————————————————————————————————————————

/**
 * Who can get in: the people card, with open invites listed under the people
 * they're for.
 */
@Composable
fun ServerPeopleCard(
    c: Controller,
    s: Server,
    ssh: Boolean,
    openAllowed: ((String) -> Unit)? = null,
    invitePrefill: Boolean = false,
    invite: () -> Unit,
) {
    // The hub's maps are keyed by server id, and a missing entry reads as an empty list, so an
    // unknown server shows the empty note.
    val hub = c.peopleHub
    val scope = rememberCoroutineScope()
    val people = hub.people[s.id].orEmpty()
    val invites = hub.openInvites[s.id].orEmpty()
    // The time is read once per composition and shared by every invite row's window text.
    val now = c.p.now()
    // Open invites are only fetched when the server can be reached over SSH.
    LaunchedEffect(s.id, ssh) {
        // The effect is keyed on s.id and ssh, so it runs again when the server changes or when
        // ssh becomes true later for the same server.
        if (ssh) hub.loadInvites(s)
    }
    // Usernames that have an invite still waiting to be opened.
    val invited = people.filter { p -> invites.any { it.person == p.username } }.map { it.username }.toSet()
    // Holds the invite whose options sheet is open, or null when none is open. An invite row's
    // button sets it, and the sheet's close clears it.
    var menuFor by remember { mutableStateOf<People.OpenInvite?>(null) }

    LpCard {
        CardTitle(LpIcons.users, text = "People")
        InfoButton(
            "Who can get in",
            "Each person got their own link. Apps they're given; devices they add even when we're off. Disable someone to shut them out.",
        )
        // With no people the card shows only a note; otherwise it shows a count line followed by a
        // row for each person.
        when {
            people.isEmpty() ->
                Lp.dimNote(
                    "No people yet. Invite one to let someone in without sharing your password.",
                )
            else -> {
                // A count of 1 reads "One person"; any other count is written as a number, for
                // example "3 people".
                NoteLine(
                    if (people.size == 1) "One person" else "${people.size} people",
                    Lp.dim,
                    LpIcons.users,
                )
                // Each person's open invites are listed straight under that person's row. An
                // invite whose person matches no username in the list does not appear in this
                // card.
                for (p in people) {
                    ListRow(
                        p.username,
                        personLine(p),
                        trailing = {
                            if (p.username in invited) {
                                NoteLine("invite open", Lp.amber, LpIcons.mail)
                            }
                            IconButton(onClick = { invite() }, enabled = ssh) {
                                // This calls invite() with no argument, just like the bottom
                                // button, and it is disabled while ssh is false.
                                Lp.icon(LpIcons.userPlus, contentDescription = "Invite someone else for ${p.username}")
                            }
                            if (openAllowed != null) {
                                // The open button is shown only when the caller supplies
                                // openAllowed.
                                IconButton(onClick = { openAllowed(p.username) }) {
                                    Lp.icon(LpIcons.chevronRight, contentDescription = "Open ${p.username}")
                                }
                            }
                        },
                    )
                    // The invite list is filtered again for each person, so the work grows with
                    // people times invites.
                    for (inv in invites.filter { it.person == p.username }) {
                        // When windowText returns null, the sub line reads just "Works once".
                        ListRow(
                            "Invited · not opened yet",
                            sub = People.windowText(inv, now)?.let { "Works once · lasts $it" } ?: "Works once",
                            trailing = {
                                IconButton(onClick = { menuFor = inv }) {
                                    Lp.icon(
                                        LpIcons.chevronRight,
                                        tint = Lp.dim,
                                        contentDescription = "Options",
                                    )
                                }
                            },
                        )
                    }
                }
            }
        }
        // Like the per-row button, this is disabled without SSH, which matches the effect that
        // loads invites only when ssh is true.
        PillButton(
            "Invite someone",
            LpIcons.userPlus,
            onClick = invite,
            modifier = Modifier.fillMaxWidth(),
            style = PillStyle.POSITIVE,
            enabled = ssh,
        )
    }

    // The options sheet is drawn outside the card, for the invite held in menuFor. Resend and
    // cancel run in the coroutine scope, and closing the sheet sets menuFor back to null.
    menuFor?.let { inv ->
        OptionsSheet(
            title = inv.person,
            subtitle = "Invited · not opened yet",
            items =
                listOf(
                    MenuItem(
                        LpIcons.refresh,
                        "Resend",
                        "Makes a fresh invite and cancels the old one",
                        go = { scope.launch { c.resendInvite(s, inv) } },
                    ),
                    MenuItem(
                        LpIcons.x,
                        "Cancel the invite",
                        "The code stops working at once",
                        danger = true,
                        go = { scope.launch { hub.cancelInvite(s, inv.id) } },
                    ),
                ),
            close = { menuFor = null },
        )
    }
}

/**
 * The invite flow in a sheet: pick who, make the one-time code, then share it.
 */
@Composable
fun InviteSomeoneSheet(
    c: Controller,
    s: Server,
    preset: String? = null,
    newPerson: () -> Unit,
    /** A flow the caller already holds; when null, a new one is made for [s]. */
    flowArg: InviteFlow? = null,
    close: () -> Unit,
) {
    // Remembered per server id so the flow survives recomposition.
    val flow = remember(s.id) { flowArg ?: InviteFlow(c, s) }
    // The preset is applied only if no person has been picked yet, so a pick the user already made
    // isn't replaced. The effect runs again whenever preset changes.
    LaunchedEffect(preset) {
        if (preset != null && flow.person == null) flow.pick(preset)
    }
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    // Disabled people are left out of the choices.
    val people = c.peopleHub.people[s.id].orEmpty().filter { !it.disabled }

    LpSheet(
        title =
            when {
                // In READY the title names the invite's person, or shows an empty name if the flow
                // holds no invite.
                flow.phase == InviteFlow.Phase.READY ->
                    "Invite for ${flow.invite?.person ?: ""}"
                else -> "Invite someone"
            },
        subtitle = if (flow.phase == InviteFlow.Phase.READY) "A one-time code" else null,
        onClose = {
            if (flow.phase != InviteFlow.Phase.MAKING) {
                // A close request is ignored while the flow is MAKING. In any other phase the flow
                // is finished first and then the caller is told to close.
                flow.finish()
                close()
            }
        },
        actions = {
            InfoButton(
                "Invite someone",
                "It works once. They scan the code or open the link in the ${Brand.name} app: it signs the app in as them and puts their device on ${s.name}'s private network, with only what they were given. No SSH, no admin.",
            )
        },
        icon = LpIcons.mail,
    ) {
        // PICK and MAKING share one form. MAKING only locks it: picks are ignored and the
        // new-person button is disabled.
        when (flow.phase) {
            InviteFlow.Phase.PICK, InviteFlow.Phase.MAKING -> {
                val making = flow.phase == InviteFlow.Phase.MAKING
                PageCard(LpIcons.users, "Who") {
                    SegTabs(
                        tabs =
                            people.map { p ->
                                SegTab(
                                    id = p.username,
                                    label = p.username,
                                    sub = if (p.admin) "Admin" else p.apps.size.plural("app"),
                                )
                            },
                        selected = flow.person,
                        onPick = { if (!making) flow.pick(it) },
                    )
                    // This finishes the flow and closes the sheet before handing over to
                    // newPerson, so the current flow is not left open behind the next screen.
                    PillButton(
                        "New person…",
                        LpIcons.userPlus,
                        onClick = {
                            flow.finish()
                            close()
                            newPerson()
                        },
                        enabled = !making,
                    )
                }
                // Typed text is cut to 40 characters, so pasting 50 characters keeps the first 40.
                LpField(
                    "Device (optional)",
                    flow.deviceName,
                    onTyping = { flow.deviceName = it.take(40) },
                    placeholder = "e.g. Jo's new phone",
                )
                // In this form errors show in red; the READY view shows them in amber.
                flow.error?.let { NoteLine(it, Lp.red, LpIcons.warn) }
                // Whether the button is enabled comes from flow.canMake, and its label switches to
                // "Making…" while the flow is MAKING.
                PillButton(
                    if (making) "Making…" else "Make invite",
                    LpIcons.check,
                    onClick = { scope.launch { flow.make() } },
                    modifier = Modifier.fillMaxWidth(),
                    style = PillStyle.POSITIVE,
                    enabled = flow.canMake,
                )
            }
            InviteFlow.Phase.READY -> {
                // READY expects the flow to hold an invite; if it doesn't, the !! throws.
                val inv = flow.invite!!
                // The QR code is encoded from the link's bytes at correction level L and
                // remembered per link. If encoding throws, qr is null.
                val qr = remember(inv.link) { runCatching { Qr.encode(inv.link.encodeToByteArray(), Qr.Ecc.L) }.getOrNull() }
                // When there is no QR code the block is skipped, and the link can still be shared
                // or copied with the buttons below.
                if (qr != null) {
                    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                        QrView(qr, 220.dp)
                    }
                }
                // An admin invite shows its one warning line in place of the bullet list.
                EntryBox(enabled = false) {
                    // An admin invite gets more than the plain list below says, so it says so.
                    val detail = if (inv.isAdmin) "An admin login on ${s.name}: it can change what an admin can." else null
                    if (detail != null) {
                        BoxText(detail)
                    } else {
                        BoxTitle("Nothing in this code")
                        // A null expiresAtMs gives the login that stays until disabled; any expiry
                        // time gives the one that runs out on its own.
                        BoxBullet(
                            if (inv.expiresAtMs == null) {
                                "A remote login that stays until he disables it"
                            } else {
                                "A remote login that runs out on its own"
                            },
                        )
                        BoxBullet("His own login on your VPN")
                        BoxBullet("Only what he has")
                    }
                    BoxGap()
                    BoxText(
                        "It doesn't get into your ${Brand.name}. Whatever he doesn't have, you keep.",
                        strong = true,
                    )
                    BoxGap()
                    BoxText("It works once. One device, and he picks it. Keys are made on his phone.", dim = true)
                }
                ButtonRow(
                    listOf(
                        Btn(
                            "Share",
                            LpIcons.external,
                            PillStyle.PRIMARY,
                            onClick = {
                                if (!c.p.launcher.share("Your ZalvoTix invite", inv.link)) {
                                    // When the share launcher returns false, the user is asked to
                                    // copy the link instead.
                                    c.say("Copy the link and send it.")
                                }
                            },
                        ),
                        Btn(
                            "Copy link",
                            LpIcons.copy,
                            PillStyle.PRIMARY,
                            onClick = {
                                clipboard.setText(AnnotatedString(inv.link))
                                c.say("Copied. Anyone with it can join as ${inv.person} once.")
                            },
                        ),
                    ),
                )
                // The expiry note appears only when the invite has an end time. The window part is
                // added only when windowText returns a value.
                inv.expiresAtMs?.let { expires ->
                    val window = People.windowText(inv, c.p.now())
                    // The offset passed to endsText is the default time zone's offset at the
                    // expiry instant, which includes daylight saving, so the end time is given in
                    // local time for that moment.
                    NoteLine(
                        "Works once" +
                            (window?.let { " · lasts $it" } ?: "") +
                            " · ends " + People.endsText(expires, TimeZone.getDefault().getOffset(expires).toLong()),
                        Lp.green,
                        LpIcons.checkCircle,
                    )
                }
                // Holds the optional password typed into the email form. The remember has no key,
                // so the value lasts as long as this composition does.
                val emailed = remember { mutableStateOf("") }
                flow.emailedTo?.let { SuccessBox("Emailed to $it") }
                flow.error?.let { NoteLine(it, Lp.amber, LpIcons.warn) }
                // The email form is offered only when canEmail allows it and nothing has been
                // emailed yet. After a successful send only the success box remains.
                if (People.canEmail(inv) && flow.emailedTo == null) {
                    PageCard(LpIcons.mail, "Or email it") {
                        BoxText("Opens the hub. Leave the password blank and you tap once on his phone.", dim = true)
                        LpField(
                            "Password (optional)",
                            emailed.value,
                            onTyping = { emailed.value = it },
                            placeholder = "leave it blank, and tap to open",
                            secret = true,
                        )
                        PillButton(
                            "Email the invite",
                            LpIcons.external,
                            onClick = {
                                scope.launch {
                                    // emailIt suspends, so the field is cleared only after it
                                    // returns, whatever the result.
                                    flow.emailIt(emailed.value)
                                    emailed.value = "" // the form holds a password: cleared, sent or not.
                                }
                            },
                            enabled = flow.phase == InviteFlow.Phase.READY,
                        )
                    }
                }
                // Cancel launches flow.cancel() and leaves the sheet open. Done finishes the flow
                // and then closes the sheet.
                ButtonRow(
                    listOf(
                        Btn(
                            "Cancel",
                            LpIcons.x,
                            PillStyle.DANGER,
                            onClick = {
                                scope.launch {
                                    flow.cancel()
                                }
                            },
                        ),
                        Btn(
                            "Done",
                            LpIcons.check,
                            PillStyle.PRIMARY,
                            onClick = {
                                flow.finish()
                                close()
                            },
                        ),
                    ),
                )
            }
        }
    }
}
