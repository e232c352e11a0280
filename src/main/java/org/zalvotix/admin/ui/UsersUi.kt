package org.zalvotix.admin.ui

import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.material3.LocalContentColor
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.Arrangement
import org.zalvotix.admin.app.UsersHub
import org.zalvotix.admin.bank.PubKey
import androidx.compose.ui.graphics.Color
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.DialogProperties

import kotlinx.coroutines.launch

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.ServerUser
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.KeyHistory
import org.zalvotix.admin.model.Server

/** The model's plural with its default plural form. */
internal fun plural(n: Int, one: String, many: String = one + "s"): String = org.zalvotix.admin.model.plural(n, one, many)


@Composable
fun UsersSheet(c: Controller, s: Server) {
    val hub = c.users
    // Closing the sheet also clears the open login and the shown-once set.
    val close: () -> Unit = {
        hub.open = null
        hub.openUser = null
        hub.shownOnce.clear()
    }

    // An open login gets its own sheet instead of the list.
    val cloud = hub.openUser
    // While a login is open its own sheet replaces the list. The early return keeps both dialogs
    // from showing at once.
    if (cloud != null) {
        UserSheet(c, s, cloud, close)
        return
    }

    LpSheet(
        title = "Server logins on " + s.name,
        subtitle = "Linux accounts that can log in over SSH",
        onClose = close,
        icon = LpIcons.users,
        actions = {
            TouchIconButton({
                c.scope.launch { hub.load(s) }
            }) {
                sheetIcon(hub, s)
            }
        },
    ) {
        val accounts = hub.users(s)
        val error = hub.errors[s.id]
        if (error != null) NoteLine(error, tint = Lp.amber, icon = LpIcons.warn)

        if (accounts == null) {
            // Still loading; a failed load already shows its error line above.
            if (error == null) Fact("Looking…", icon = LpIcons.clock)
            return@LpSheet
        }

        // The app's own login is marked in each row and drawn in the stronger text tint.
        val appLogin = hub.appLogin(s)
        LpCard {
            accounts.forEachIndexed { i, u ->
                lpRow(
                    icon = LpIcons.user,
                    tone = Lp.muted,
                    first = i == 0,
                    onClick = { hub.openUser = u.name },
                    meta = { UserMarks(u, u.name == appLogin) },
                ) {
                    OneLine(
                        u.name,
                        MaterialTheme.typography.bodyMedium.copy(fontWeight = FontWeight.SemiBold),
                        tint = if (u.name == appLogin) Lp.strong else Lp.muted,
                    )
                    OneLine(
                        marksLine(u),
                        MaterialTheme.typography.bodySmall,
                        tint = Lp.faint,
                    )
                }
            }
        }
    }
}

/** The sheet's action mark: a spinner while the logins are read, else look again. */
@Composable
private fun sheetIcon(hub: UsersHub, s: Server) {
    if (hub.busy[s.id] == true) LoadingDot(size = 18.dp)
    else Icon(LpIcons.refresh, "Look again", Modifier.size(20.dp), tint = Lp.muted)
}

/** A tappable list row: its icon, its lines, then [meta] under them. */
@Composable
private fun lpRow(
    icon: ImageVector,
    tone: Color,
    first: Boolean,
    onClick: () -> Unit,
    meta: @Composable () -> Unit,
    content: @Composable ColumnScope.() -> Unit,
) {
    Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).clickable(onClick = onClick)) {
        ListRowItem(icon = icon, tint = tone, first = first, content = { content(); meta() })
    }
}

/** A login's keys, each with a remove button, then the keys it had, each with Put back where it can. */
@Composable
private fun KeysCard(
    keys: List<PubKey>,
    action: (PubKey) -> Unit,
    history: List<KeyHistory>,
    canPutBack: (KeyHistory) -> Boolean,
    onPutBack: (KeyHistory) -> Unit,
) {
    LpCard {
        CardTitle(LpIcons.key, "SSH keys", plural(keys.size, "key"))
        keys.forEachIndexed { i, k ->
            ListRowItem(
                icon = LpIcons.key, tint = Lp.cyan, first = i == 0,
                trailing = { SmallIconButton(LpIcons.trash, "Remove", danger = true) { action(k) } },
            ) {
                OneLine(k.comment.ifBlank { "A key without a name" }, MaterialTheme.typography.bodyMedium)
                OneLine(k.type + " · " + k.fp.take(20), MaterialTheme.typography.bodySmall, tint = Lp.faint)
            }
        }
        history.forEach { h ->
            ListRowItem(
                icon = LpIcons.clock, tint = Lp.muted,
                trailing = if (canPutBack(h)) { { PillButton("Put back", LpIcons.refresh, { onPutBack(h) }, Modifier, PillStyle.OUTLINED, compact = true) } } else null,
            ) {
                OneLine(h.comment.ifBlank { "A key without a name" }, MaterialTheme.typography.bodyMedium)
                OneLine(h.why + " · " + day(h.removed), MaterialTheme.typography.bodySmall, tint = Lp.faint)
            }
        }
    }
}

/** Puts a removed key back; what went wrong, if anything, is said. */
private suspend fun putBackKey(c: Controller, h: KeyHistory) {
    c.users.putBack(h)?.let { c.say(it, error = true) }
}

/** One-line summary of a login: admin, key count and last login when known. */
private fun marksLine(u: ServerUser): String = listOfNotNull(
    if (u.admin) "Admin" else null,
    if (u.keys.size == 1) "1 key" else "${u.keys.size} keys",
    u.lastLogin?.let { if (it == "Never") "Never in" else "Last in $it" },
).joinToString(" · ")

/** Chips for a login: the app's own login, admin, keys, last login and lock. */
@Composable
private fun UserMarks(u: ServerUser, appLogin: Boolean) {
    ChipRow {
        if (appLogin) MetaChip(Brand.name + "'s login", LpIcons.home, tint = Lp.cyan)
        if (u.admin) MetaChip("Admin", LpIcons.shield, tint = Lp.violet)
        MetaChip(
            if (u.keys.size == 1) "1 key" else "${u.keys.size} keys",
            LpIcons.key,
            tint = if (u.keys.isEmpty()) Lp.muted else Lp.green,
        )
        // As in marksLine, no chip is shown when the last login is unknown.
        u.lastLogin?.let { last ->
            MetaChip(
                if (last == "Never") "Never in" else "Last in $last",
                LpIcons.clock,
            )
        }
        if (u.locked) MetaChip("Locked", LpIcons.lock, tint = Lp.amber)
    }
}

// One login on a server: its keys and the actions on it.
@Composable
private fun UserSheet(
    controller: Controller,
    server: Server,
    username: String,
    close: () -> Unit,
) {
    val hub = controller.users
    // The login is no longer in the list, for example after it was dropped. Clearing it lets the
    // list show again, and nothing is drawn for this pass.
    val u = hub.user(server, username) ?: run {
        hub.openUser = null
        return
    }
    val appLogin = username == hub.appLogin(server)

    val busy = hub.busy[server.id] == true
    // The state below is keyed by username, so opening another login starts fresh.
    val error = remember(username) { mutableStateOf("") }

    // Runs a server action on the app scope and shows the error it returns, if any.
    fun run(body: suspend () -> String?) {
        // The old error is cleared at once, so it does not stay on screen while the new action
        // runs.
        error.value = ""
        controller.scope.launch {
            // The body returns null on success, which leaves no error showing.
            error.value = body() ?: ""
        }
    }

    val typed = remember(username) { mutableStateOf("") }
    val showKey = remember(username) { mutableStateOf(false) }
    // The pending confirmation, if any.
    val ask = remember(username) { mutableStateOf<Ask?>(null) }
    // This starts from the hub's setting when the login opens.
    val showHistory = remember(username) { mutableStateOf(hub.historyOpen) }
    val clipboard = LocalClipboardManager.current

    // The ✕ closes the whole stack; the back arrow returns to the list.
    LpSheet(
        title = username,
        subtitle = server.name,
        onBack = {
            hub.openUser = null
            hub.shownOnce.clear()
        },
        onClose = close,
        icon = LpIcons.user,
    ) {
        val keys = u.keys
        if (keys.isEmpty()) {
            Fact(
                (if (appLogin) Brand.name + "'s own login, so the installer can get in. "
                else "") + "No key gets you in as this account through " + Brand.name + ".",
                icon = LpIcons.info,
            )
        }
        LpCard(content = UserKeysSection(u, hub, server, error, controller, username, busy, hub.history(server, username), showHistory, ask, appLogin))
        LpCard { UserSheetCardContent(u, hub, server, username, typed, clipboard, controller, showKey, error, appLogin, ask, busy) }
        // A locked login's way back in.
        if (u.locked) PillButton("Unlock this login", LpIcons.lock, onClick = { run(UnlockServerUserAction(hub, server, username)) },
            modifier = Modifier.fillMaxWidth(), style = PillStyle.OUTLINED, busy = busy)

        if (appLogin) {
            Fact(
                Brand.name + " reads this account, and trusting a key to log in as it is what a real installer would do anyway.",
                icon = LpIcons.info,
                color = Lp.amber,
            )
        }

        error.value.takeIf { it.isNotEmpty() }?.let { ErrorLine(it) }

        PillButton(
            if (appLogin) "Drop the login (then reinstall an app to start another)"
            else "Drop this login from the server",
            LpIcons.close,
            onClick = {
                if (!busy) ask.value = Ask("Drop $username?", "$username can no longer log in to ${server.name}. Its home folder stays.", "Drop") {
                    run { hub.drop(server, username) }
                }
            },
            modifier = Modifier.fillMaxWidth(),
            style = PillStyle.DANGER,
            busy = busy,
        )
    }

    // Confirm before the chosen action runs.
    ask.value?.let { a ->
        ConfirmDialog(
            title = a.title,
            body = a.body,
            confirmLabel = a.action,
            onConfirm = { ask.value = null
                a.go()
            },
            onDismiss = { ask.value = null },
        )
    }
}

// Rows of keys no longer active, each with a put-back action when allowed.
@Composable
fun HistoryRows(c: Controller, list: List<KeyHistory>, putBack: (KeyHistory) -> Unit) {
    list.forEachIndexed { i, h ->
        Column(Modifier.alpha(0.65f)) {
            ListRowItem(
                icon = LpIcons.key,
                tone = Lp.muted,
                first = i == 0,
                action = if (c.users.canPutBack(h)) {
                    {
                        Text(
                            "Put back",
                            color = Lp.cyan,
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier
                                .clip(RoundedCornerShape(10.dp))
                                .clickable { putBack(h) }
                                .padding(horizontal = 10.dp, vertical = 8.dp),
                        )
                    }
                } else null,
            ) {
                OneLine(
                    (h.comment.ifBlank { "A key without a name" }) + " · " + h.user,
                    MaterialTheme.typography.bodyMedium,
                )
                // Second line: why, when and by whom.
                OneLine(
                    h.why + " · " + day(h.removed) + (h.by.takeIf { it.isNotBlank() }?.let { " · $it" } ?: ""),
                    MaterialTheme.typography.bodySmall,
                    tint = Lp.faint,
                )
            }
        }
    }
}

/** Milliseconds since the epoch as a UTC date such as "5 Mar 2024"; empty for zero or less. */
fun day(ms: Long): String {
    // Zero or a negative time gives an empty string, so an unset removal time shows no date.
    if (ms <= 0) return ""
    // Whole UTC days since the epoch, shifted by 719468 so that day 0 is 1 March of year 0.
    // Starting the year in March puts the leap day last. For 86_400_000 ms, z is 1 + 719468 =
    // 719469.
    val z = ms / 86_400_000 + 719468
    // An era is 400 years, which is always 146097 days. For z = 719469 the era is 4.
    val era = (if (z >= 0) z else z - 146096) / 146097
    // Day within the era, from 0 to 146096. For the example, 719469 - 584388 = 135081.
    val doe = z - era * 146097
    // Year within the era, correcting for leap days every 4 years, none every 100 and one every
    // 400. For the example, (135081 - 92 + 3 - 0) / 365 = 369.
    val yoe = (doe - doe / 1460 + doe / 36524 - doe / 146096) / 365
    val y0 = yoe + era * 400
    // Day within the March-based year. For the example, 135081 - (134685 + 92 - 3) = 307.
    val doy = doe - (365 * yoe + yoe / 4 - yoe / 100)
    // Month index counted from March, 0 to 11, using the 153-day span of each five-month run. For
    // doy 307 this gives 10, which is January.
    val mp = (5 * doy + 2) / 153
    val d = doy - (153 * mp + 2) / 5 + 1
    // The index is mapped back to 1..12. For the example, 10 - 9 = 1.
    val m = mp + (if (mp < 10) 3 else -9)
    val names = listOf("Jan", "Feb", "Mar", "Apr", "May", "Jun", "Jul", "Aug", "Sep", "Oct", "Nov", "Dec")
    // January and February fall in the next calendar year, so the example is 1969 + 1, giving "2
    // Jan 1970".
    val y = if (m <= 2) y0 + 1 else y0
    return "${d} ${names[(m - 1).toInt()]} $y"
}

/** Collapsible card listing the keys no longer active on this server. */
@Composable
fun KeyHistoryCard(c: Controller, s: Server) {
    val history = c.users.history(s)
    // With no history the card is not drawn at all.
    if (history.isEmpty()) return

    // Starts from the hub's setting, kept per server.
    val open = remember(s.id) { mutableStateOf(c.users.historyOpen) }

    LpCard {
        // The whole head row toggles the list.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .clickable { open.value = !open.value },
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(Modifier.weight(1f)) {
                CardTitle(LpIcons.clock, "No longer active", plural(history.size, "key"))
            }
            Icon(
                LpIcons.chevronDown,
                if (open.value) "Hide" else "Show",
                tint = Lp.faint,
                modifier = Modifier.size(20.dp),
            )
        }

        if (open.value) {
            VSpace(8)
            HistoryRows(
                c,
                history,
                putBack = { h -> c.scope.launch { putBackKey(c, h) } },
            )
        }
    }
}

/**
 * Runs a change to a server's users on the controller's scope. The change answers null when it
 * went through, else what went wrong, which lands in [error]; success clears it.
 */
internal fun runUserSheet(c: Controller, error: MutableState<String>, change: suspend () -> String?) {
    c.scope.launch { error.value = change() ?: "" }
}

/** [runUserSheet] for an action held as a value. */
internal fun runAdminAction(c: Controller, error: MutableState<String>, action: suspend () -> String?) =
    runUserSheet(c, error, action)
