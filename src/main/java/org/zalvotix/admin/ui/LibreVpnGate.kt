/*
 * Full-screen gate that keeps the user at the LibreVPN and LibreVault steps until the controller
 * says neither blocks the app. LibreVpnGate holds two remembered flags. One shows the skip box and
 * the other sends the automatic consent request only once. Its effect reruns whenever the VPN
 * state or the vault flag changes, and calls finishVpnGate once nothing holds the gate. GateBody
 * draws the header, cards, error line and links from controller fields on each recomposition and
 * sends taps back through controller methods. SkipLibreVpnBox is drawn over the body and only lets
 * the user past when the controller accepts the typed phrase.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.Image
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
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.VpnGate
import org.zalvotix.admin.platform.PartnerApps

/**
 * Full-screen LibreVPN gate over the app: shows the install or allow
 * step, the LibreVault card while the vault still gates the app, and
 * the skip box on demand.
 */
@Composable
fun LibreVpnGate(c: Controller) {
    // When true, the skip box is drawn over the body; only the box's close callback sets it back
    // to false.
    var skip by remember { mutableStateOf(false) }
    // state and vault are the effect's keys, so the effect restarts after each change to either
    // one and checks the dismissal rule again.
    val state = c.vpnGate
    val vault = c.vaultGated
    // Remembered, so it survives recompositions and effect restarts: if the state leaves ALLOW and
    // comes back, no second automatic request is sent, though the Allow button still sends one.
    var asked by remember { mutableStateOf(false) }
    LaunchedEffect(state, vault) {
        // Asks Android for the VPN consent once while the gate is at ALLOW
        if (state == VpnGate.State.ALLOW && !asked) {
            // The flag is set before the call, so a restart of the effect while the call is
            // running cannot send the request twice.
            asked = true
            c.allowLibreVpn()
        }
        // Dismisses the gate once neither LibreVPN nor LibreVault holds
        // it and a skip is not still waiting on the ask
        if ((VpnGate.blocksApp(state) || vault) ||
            (state == VpnGate.State.SKIPPED && c.vpnAsk)
        ) {
            // c.vpnAsk is read here but is not an effect key, so a change to it alone does not
            // rerun this check until state or vault changes too.
            return@LaunchedEffect
        }
        c.finishVpnGate()
    }
    // Children stack in order, so the skip box composed after the body lies above it.
    Box(
        Modifier.fillMaxSize()
            .background(Brush.verticalGradient(listOf(Look.palette.bg1, Look.palette.bg3)))
            // The gate is full-viewport modal: nothing underneath
            // takes a tap while it stands
            .clickable(enabled = false) {},
        contentAlignment = Alignment.TopStart,
    ) {
        // Opening the box changes only local state; the controller is untouched until the phrase
        // is accepted.
        GateBody(c, onContinue = { skip = true })
        if (skip) {
            SkipLibreVpnBox(c, close = { skip = false })
        }
    }
}

@Composable
private fun GateBody(c: Controller, onContinue: () -> Unit) {
    // The only effect of novpn is to switch the LibreVPN card's title and subtitle to the "for
    // this PC" wording.
    val novpn = !c.p.installer.available
    // Tall content scrolls rather than clipping; centered when it fits
    Column(
        Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(vertical = 40.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Center,
    ) {
        // Caps the content at 520dp, so on wide screens the cards keep a readable width and stay
        // centred.
        Column(
            Modifier.widthIn(max = 520.dp).padding(horizontal = 20.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
        ) {
        // Branch order matters: ALLOW wins even while the vault also gates. The vault header
        // appears only when the LibreVPN step is not blocking, for example a non-blocking state
        // with vaultGated true. Every other case gets the default install header.
        when {
            c.vpnGate == VpnGate.State.ALLOW -> VpnGateHeader("Allow LibreVPN",
                "Android asks once before an app may be your VPN")
            !VpnGate.blocksStep(c.vpnGate) && c.vaultGated -> VpnGateHeader("Install LibreVault",
                "Where your passwords and keys are kept")
            else -> VpnGateHeader()
        }

        VSpace(18)
        val st = c.vpnGate
        // OK and NOT_NEEDED show no LibreVPN card. Every other state shows either the allow card
        // or the install card.
        if (st != VpnGate.State.OK && st != VpnGate.State.NOT_NEEDED) {
            LpCard {
                if (st == VpnGate.State.ALLOW) {
                    SRow(LpIcons.libreVpn, "LibreVPN", "Installed · Android still has to allow it",
                        true, tint = Lp.Amber, art = PartnerIcons.bitmapOf("librevpn"))
                    VSpace(12)
                    // Lets the user ask again by hand after the single automatic request from the
                    // effect.
                    PrimaryButton("Allow LibreVPN", LpIcons.check, { c.allowLibreVpn() })
                } else {
                    SRow(LpIcons.libreVpn,
                        if (novpn) "LibreVPN for this PC" else "LibreVPN",
                        if (novpn) "Needed · keeps your connections on" else "Needed", true,
                        tint = Lp.Cyan, art = PartnerIcons.bitmapOf("librevpn"))
                    VSpace(12)
                    PrimaryButton("Install LibreVPN", LpIcons.download,
                        { c.installLibreVpn() },
                        busy = c.partners.busy == PartnerApps.libreVpn.id)
                }
            }
        }
        // LibreVault card while the vault still gates the app
        if (c.vaultGated) {
            VSpace(12)
            LpCard {
                SRow(LpIcons.libreVault, "LibreVault", "Needed to keep your passwords safe",
                    true, tint = Lp.Cyan, art = PartnerIcons.bitmapOf("librevault"))
                VSpace(12)
                PrimaryButton("Install LibreVault", LpIcons.download,
                    { c.installLibreVault() },
                    busy = c.partners.busy == c.vaultPartner.id)
            }
        }
        // Drawn only when the partners error is non-null, and shows its text as given.
        c.partners.error?.let {
            VSpace(8)
            NoteLine(it, Lp.Red, LpIcons.alert)
        }
        // Plain-link way past the vault gate
        OpenWithoutVaultLink(c)
        VSpace(14)
        // Opens the skip box while LibreVPN blocks this step
        if (VpnGate.blocksStep(c.vpnGate)) {
            // Tapping only opens the skip box through onContinue; the skip itself happens in the
            // box.
            Text("Continue without LibreVPN",
                color = Lp.Faint,
                fontSize = 13.sp,
                textDecoration = TextDecoration.Underline,
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(role = Role.Button, onClick = onContinue)
                    .heightIn(min = minTouch)
                    .wrapContentHeight(Alignment.CenterVertically)
                    .padding(horizontal = 12.dp))
        }
        }
    }
}

/** Box to skip LibreVPN: lists what is lost without it and lets the
 * user on only after the skip phrase is typed. */
@Composable
fun SkipLibreVpnBox(c: Controller, close: () -> Unit) {
    // Lives only while the box is composed, so closing and reopening starts again with an empty
    // field.
    var phrase by remember { mutableStateOf("") }
    Box(
        Modifier.fillMaxSize()
            .background(Color.Black.copy(alpha = 0.55f))
            .clickable(enabled = false) {},
        contentAlignment = Alignment.Center,
    ) {
        Column(
            Modifier.widthIn(max = 440.dp).padding(16.dp)
                .clip(RoundedCornerShape(22.dp))
                .background(Look.palette.bg2)
                .border(1.dp, Lp.Amber.copy(alpha = 0.6f), RoundedCornerShape(22.dp))
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Icon(LpIcons.warn, null, Modifier.size(28.dp), Lp.Amber)
                Spacer(Modifier.width(10.dp))
                Text("Without LibreVPN", color = Lp.Ink, fontSize = 18.sp,
                    fontWeight = FontWeight.Bold)
            }
            // Each thing lost without LibreVPN, shown before the
            // phrase is typed
            for (line in VpnGate.without) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Icon(LpIcons.x, null, Modifier.size(18.dp), Lp.Amber)
                    Spacer(Modifier.width(10.dp))
                    Text(line, color = Lp.Muted, style = MaterialTheme.typography.bodyMedium)
                }
            }
            // Empty label; the placeholder alone tells the user which phrase to type.
            LpField("", phrase, { phrase = it }, placeholder = "Type: skip LibreVPN",
                icon = LpIcons.keyboard)
            PillButton(
                "Continue without it",
                null,
                onClick = { if (c.skipLibreVpn(phrase)) close() },
                modifier = Modifier.fillMaxWidth(),
                style = PillStyle.DANGER,
                enabled = VpnGate.phraseOk(phrase))
            PrimaryButton("Install LibreVPN", LpIcons.download,
                { close(); c.installLibreVpn() })
        }
    }
}

/** LibreVPN icon, or a blue gradient tile when there is none, with
 * title and subtitle. Defaults are the install step. */
@Composable
fun VpnGateHeader(title: String = "Install LibreVPN",
                  subtitle: String = "Your private way in to your servers") {
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top) {
        // When no bitmap is returned, the fallback tile with the vector icon is drawn at the same
        // 76dp size, so the layout does not shift.
        val icon = PartnerIcons.bitmapOf("librevpn")
        if (icon != null) {
            Image(icon, null, Modifier.size(76.dp))
        } else {
            Box(Modifier.size(76.dp).clip(RoundedCornerShape(22.dp))
                .background(Brush.linearGradient(listOf(Color(0xFF3B8BFF), Color(0xFF1F5FD6)))),
                contentAlignment = Alignment.Center) {
                Icon(LpIcons.libreVpn, null, Modifier.size(40.dp), Color.White)
            }
        }
        VSpace(16)
        Text(title, color = Lp.Ink, fontSize = 26.sp,
            fontWeight = FontWeight.Bold, lineHeight = 32.sp)
        VSpace(6)
        Text(subtitle, color = Lp.Muted, style = MaterialTheme.typography.bodyMedium)
    }
}

/** Quiet link that opens the app without LibreVault for now; shown
 * only while the controller offers that way in. */
@Composable
fun OpenWithoutVaultLink(c: Controller) {
    // Returns before emitting anything, so callers need no check of their own and no space is
    // taken when the way in is not offered.
    if (!c.vaultWayIn) return
    Text("Open without LibreVault for now",
        color = Lp.Faint,
        fontSize = 13.sp,
        textDecoration = TextDecoration.Underline,
        modifier = Modifier
            .clip(RoundedCornerShape(8.dp))
            .clickable(role = Role.Button) { c.openWithoutVault() }
            .heightIn(min = minTouch)
            .wrapContentHeight(Alignment.CenterVertically)
            .padding(horizontal = 12.dp))
}
