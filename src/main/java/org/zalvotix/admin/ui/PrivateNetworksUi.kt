/*
 * Shows a Compose screen that reports whether the servers' private networks are set up in the
 * partner VPN app. While the screen is visible it marks the controller's network hub as watched,
 * and it handles a queued auto-secure request once. It then shows one status card chosen from the
 * partner state, any blocking VPN app and the state of each row. Below that come an optional
 * "Setting up" card, a per-server list and a button that opens the partner app.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.NetState
import org.zalvotix.admin.platform.PartnerState

/**
 * # Private networks
 *
 * Tells whether the servers' private networks are set up in LibreVPN,
 * and what stands in the way when they are not.
 */
@Composable
fun PrivateNetworksScreen(c: Controller) {
    val hub = c.networks

    // Watch for as long as this is on screen.
    DisposableEffect(Unit) {
        // Keyed on Unit, so this sets the flag and asks for a look once when the screen enters
        // composition. onDispose clears the flag when the screen leaves, and recompositions in
        // between do not repeat either step.
        hub.watching = true
        hub.look()
        onDispose { hub.watching = false }
    }
    /** Re-read state as networks load, cell by cell. */
    @Suppress("UNUSED_VARIABLE") val rev = hub.rev

    /**
     * A server was queued to be secured automatically: join its network
     * and connect, then report the outcome.
     */
    LaunchedEffect(hub.autoSecure) {
        // The effect restarts whenever autoSecure changes. Clearing it at once means each queued
        // id is handled only once, and the restart this causes returns early at the null check.
        val id = hub.autoSecure ?: return@LaunchedEffect
        hub.autoSecure = null
        // An id with no matching server is dropped, and the queue has already been cleared.
        val server = c.servers.find { it.id == id } ?: return@LaunchedEffect
        // Setting securing makes the "Setting up" card appear. Resetting handed keeps an earlier
        // success from carrying over to this attempt.
        hub.securing = server.id
        hub.handed = false
        hub.joinAndConnect(server) { error ->
            hub.securing = null
            // On failure the error goes to c.say with true, and handed stays false.
            if (error == null) hub.handed = true else c.say(error, true)
        }
    }

    val partner = hub.partner
    val rows = hub.rows()

    Column(
        modifier = Modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = Spacing.pagePadding, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(Spacing.cardGap),
    ) {
        // Exactly one top card is shown, and order matters: a missing partner wins, then a partner
        // that isn't allowed yet, then a blocking app. For example, with partner NONE and
        // blockedBy set, only the install card appears.
        when {
            partner == PartnerState.NONE ->
                StatusCard(
                    Tone.WARN, "LibreVPN isn't installed",
                    "It holds your servers' private networks", LpIcons.Warn,
                    action = {
                        val install = remember(c) { { c.installLibreVpn() } }
                        PillButton(
                            "Install", LpIcons.Download, install, Modifier,
                            style = PillStyle.POSITIVE, compact = true,
                        )
                    },
                )

            partner == PartnerState.HERE ->
                StatusCard(
                    Tone.WARN, "Allow LibreVPN",
                    "Open it once to let it be the VPN", LpIcons.Warn,
                    action = {
                        val open: () -> Unit = remember(c) { { c.p.networks.openPartner(allow = true) } }
                        PillButton(
                            "Open LibreVPN", LpIcons.LibreVpn, open, Modifier,
                            style = PillStyle.PRIMARY, compact = true,
                        )
                    },
                )

            // If blockedNotice returns null, orEmpty leaves the card's body blank.
            hub.blockedBy != null ->
                // Another VPN app holds the VPN slot; say which.
                StatusCard(
                    Tone.WARN,
                    "Another VPN app is in the way",
                    hub.blockedNotice().orEmpty(),
                    LpIcons.Warn,
                )

            else -> {
                // all() is true on an empty list, so the isNotEmpty guard is needed to stop zero
                // networks showing as "Connected". With 3 rows of which 2 are Done, the else card
                // below says "Looking at your networks".
                if (rows.isNotEmpty() && rows.all { hub.state(it) == NetState.Done }) {
                    StatusCard(
                        Tone.GOOD, "Connected",
                        if (rows.size == 1) "1 private network" else "${rows.size} private networks",
                        LpIcons.CheckCircle,
                    )
                } else {
                    StatusCard(
                        Tone.GOOD, "LibreVPN is on",
                        if (rows.isEmpty()) "No private network yet" else "Looking at your networks",
                        LpIcons.Shield,
                    )
                }
            }
        }

        val securing = hub.securing
        if (securing != null) {
            // Falls back to "The server" when the id has no match in c.servers.
            val name = c.servers.find { it.id == securing }?.name ?: "The server"
            StatusCard(Tone.GOOD, "Setting up", "$name's private network, for LibreVPN", LpIcons.Shield)
        }

        if (rows.isNotEmpty()) {
            LpCard {
                CardTitle(LpIcons.Globe, "Your servers", "As LibreVPN reports them")
                rows.forEachIndexed { i, row ->
                    val state = hub.state(row)
                    // Only Wrong and Blocked carry a reason, and it is appended to the label after
                    // a colon.
                    val detail = when (state) {
                        is NetState.Wrong -> ": ${state.what}"
                        is NetState.Blocked -> ": ${state.what}"
                        else -> ""
                    }
                    SRow(
                        LpIcons.Server, row.title, state.label + detail, highlighted = i == 0,
                        tint = when (state) {
                            // Green for Done, faint for Off, and amber for every other state.
                            NetState.Done -> Lp.green
                            NetState.Off -> Lp.faint
                            else -> Lp.amber
                        },
                    ) {
                        if (state == NetState.Done) StateMark(true, 22)
                    }
                }
            }
        }

        // Opens LibreVPN itself whenever it is installed.
        if (partner != PartnerState.NONE) {
            // Unlike the allow card, this passes allow = false. The trailing Unit makes the lambda
            // return Unit whatever openPartner returns, and remember(c) keeps one instance until c
            // changes.
            PrimaryButton(
                "Open LibreVPN", LpIcons.LibreVpn,
                remember(c) { { c.p.networks.openPartner(allow = false); Unit } },
            )
        }
    }
}
