/*
 * Draws the first-run intro and the launch overlay in Compose. IntroFlow reads the Controller's
 * intro stage and picks one page for each stage. It wraps every page but the welcome one in
 * IntroPage, which adds the dimmed portal backdrop and a scrolling, width-capped column. The
 * permissions page reads the Controller's gate state and permission rows each time it composes.
 * Its buttons call back into the Controller, which moves the stage on or sets flags such as
 * vpnSkipBox, and IntroFlow then draws the skip box over the current page. StartupOverlay stands
 * apart and keeps its own remembered flag.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentHeight
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.Controller.IntroStage
import org.zalvotix.admin.app.VpnGate
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.platform.PartnerApps

/**
 * The first-run setup path, one page per intro stage:
 * WELCOME, PERMISSIONS, APPS and LOOK.
 */
@Composable
fun IntroFlow(c: Controller) {
    // Opaque backdrop, so nothing behind shows through where a page doesn't
    // fill the screen.
    Box(
        Modifier
            .fillMaxSize()
            .background(Brush.verticalGradient(listOf(Look.palette.bg1, Look.palette.bg3)))
            // Taps on the backdrop are swallowed and don't reach whatever sits
            // under the intro.
            .pointerInput(Unit) { detectTapGestures { /* swallow */ } },
    ) {
        // Stages not named here draw only the backdrop, which still swallows taps.
        when (c.introStage) {
            IntroStage.WELCOME -> WelcomePortal(onContinue = { c.introNext() })
            IntroStage.PERMISSIONS -> IntroPage { PermissionsIntroContent(c) }
            IntroStage.APPS -> IntroPage { AppsIntroContent(c) }
            IntroStage.LOOK -> IntroPage { LookPage(c) { c.introNext() } }
            else -> {}
        }
        // This is drawn after the page inside the same Box, so the skip box sits above it. The
        // permissions page's "Continue without LibreVPN" link opens it, and its callback closes it
        // again by clearing the flag.
        if (c.vpnSkipBox) {
            SkipLibreVpnBox(c) { c.vpnSkipBox = false }
        }
    }
}

/**
 * The permissions step. While LibreVPN or LibreVault gates the app, this shows
 * their installs first, with the other permissions below them.
 */
@Composable
fun PermissionsIntroContent(c: Controller) {
    val rows = c.permissionRows()
    // rest holds only the required permissions still missing and leaves out the two partner apps,
    // which have their own cards. With camera granted, battery optional and notifications missing,
    // rest is just notifications, so the plain page offers Allow all instead of Continue.
    val rest = rows.filter {
        !it.granted && !it.optional &&
            it.id != "librevpn" && it.id != "librevault"
    }
    val vpn = c.vpnGate
    // Either gate replaces the plain page with the partner-app page, which ends at the return
    // below. The header names LibreVault only when the VPN gate does not block, that is, when the
    // vault alone holds the app back.
    if (VpnGate.blocksApp(vpn) || c.vaultGated) {
        if (!VpnGate.blocksApp(vpn)) VpnGateHeader("Install LibreVault", "Where your passwords and keys are kept")
        else VpnGateHeader()
        VSpace(18)
        // On ALLOW the card asks for the Android grant through allowLibreVpn(), and on GATED it
        // offers the install. Any other state shows no LibreVPN card here.
        if (vpn == VpnGate.State.ALLOW) {
            LpCard {
                SRow(
                    LpIcons.libreVpn, "LibreVPN",
                    "Installed · Android still has to allow it", highlighted = true,
                    tint = Lp.amber, art = PartnerIcons.bitmapOf("librevpn"),
                )
                VSpace(12)
                PrimaryButton("Allow LibreVPN", LpIcons.check, onClick = { c.allowLibreVpn() })
            }
        } else if (vpn == VpnGate.State.GATED) {
            LpCard {
                SRow(
                    LpIcons.libreVpn, "LibreVPN", "Needed", highlighted = true,
                    tint = Lp.cyan, art = PartnerIcons.bitmapOf("librevpn"),
                )
                VSpace(12)
                // The spinner shows only while the partners' busy id matches LibreVPN's, so an
                // install of another partner does not mark this button.
                PrimaryButton(
                    "Install LibreVPN", LpIcons.download,
                    busy = c.partners.busy == PartnerApps.libreVpn.id,
                    onClick = { c.installLibreVpn() },
                )
            }
        }
        // LibreVault, when it is needed and not installed yet.
        if (c.libreVaultNeeded() && !c.libreVaultInstalled()) {
            VSpace(12)
            LpCard {
                SRow(
                    LpIcons.libreVault, "LibreVault",
                    "Needed to keep your passwords safe", highlighted = true,
                    tint = Lp.cyan, art = PartnerIcons.bitmapOf("librevault"),
                )
                VSpace(8)
                // The switch writes a changed copy of the settings back through updateSettings, so
                // the choice can be made before LibreVault is installed.
                SwitchRow(
                    LpIcons.server, "Set up server vaults by itself",
                    "A vault on each server, nothing to type for them",
                    checked = c.settings.vaultAutoSetup,
                    onChange = { c.updateSettings(c.settings.copy(vaultAutoSetup = it)) },
                )
                VSpace(12)
                PrimaryButton(
                    "Install LibreVault", LpIcons.download,
                    busy = c.partners.busy == c.vaultPartner.id,
                    onClick = { c.installLibreVault() },
                )
            }
        }
        // A partner error is shown once, below both cards.
        c.partners.error?.let { VSpace(8); NoteLine(it, Lp.red, LpIcons.alert) }
        OpenWithoutVaultLink(c)
        // Unlike rest, others keeps granted and optional rows, so the gated page still lists every
        // other permission. Granted rows get a check mark and the others an allow button, and only
        // the first row is highlighted. Ids without an icon of their own fall back to the mic
        // icon.
        val others = rows.filter { it.id != "librevpn" && it.id != "librevault" }
        if (others.isNotEmpty()) {
            VSpace(12)
            LpCard {
                others.forEachIndexed { i, p ->
                    SRow(
                        when (p.id) {
                            "camera" -> LpIcons.camera
                            "battery" -> LpIcons.battery
                            "notifications" -> LpIcons.bell
                            "install" -> LpIcons.download
                            else -> LpIcons.mic
                        }, p.title,
                        if (p.granted) "Allowed" else p.why,
                        highlighted = i == 0, tint = if (p.granted) Lp.green else Lp.amber,
                    ) {
                        if (p.granted) StateMark(true, 22)
                        else PillButton(
                            p.button, null, { c.allowPermission(p.id) },
                            Modifier, PillStyle.PRIMARY, false, true,
                        )
                    }
                }
            }
        }
        VSpace(14)
        // Skipping LibreVPN asks first, through the skip box.
        if (VpnGate.blocksApp(vpn)) {
            // heightIn with minTouch keeps the small link a full touch target, and
            // wrapContentHeight centres the text inside that height.
            Text(
                "Continue without LibreVPN",
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(role = Role.Button) { c.vpnSkipBox = true }
                    .heightIn(min = minTouch)
                    .wrapContentHeight(Alignment.CenterVertically)
                    .padding(horizontal = 12.dp),
                color = Lp.faint, fontSize = 13.sp,
                textDecoration = TextDecoration.Underline,
            )
        }
        // Returning here keeps the plain permissions page, with its title and Allow all button,
        // from being drawn under the gated one.
        return
    }
    Text(
        "What ${Brand.name} needs", color = Lp.ink,
        fontSize = 26.sp, fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
        lineHeight = 32.sp,
    )
    VSpace(6)
    Text(
        if (rest.isEmpty()) "You can change these later in Settings."
        else "${Brand.name} needs each of these to work.",
        style = MaterialTheme.typography.bodyMedium, color = Lp.muted,
        textAlign = TextAlign.Center,
    )
    VSpace(18)
    Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.spacedBy(12.dp)) {
        PermissionsPage(c)
    }
    VSpace(18)
    // Allow all shows while any required permission is still missing. Continue, which moves to the
    // next stage, appears only once rest is empty.
    if (rest.isEmpty()) PrimaryButton("Continue", LpIcons.arrowRight, onClick = { c.introNext() })
    else PrimaryButton("Allow all", LpIcons.check, onClick = { c.allowAll() })
}

/** Full-screen background + animated portal + section, so a step stands on its own. */
@Composable
private fun IntroPage(content: @Composable ColumnScope.() -> Unit) {
    Box(Modifier.fillMaxSize()) {
        // The portal clock runs only when reduced motion is off, and the backdrop is drawn at 35%
        // opacity behind the content.
        PortalBackdrop(portalClock(!reducedMotion()), 0f, Modifier.alpha(0.35f))
        Column(
            // Tall pages scroll instead of getting cut off.
            Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .padding(vertical = 40.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The inner column caps the content at 520dp wide and centres it, so steps don't
            // stretch across wide screens.
            Column(
                Modifier.widthIn(max = 520.dp).padding(horizontal = 20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) { content() }
        }
    }
}

// Launch overlay. It plays at most once: Startup.played is set as soon as it shows.
@Composable
fun StartupOverlay(c: Controller? = null) {
    // The starting value is remembered, so later changes to the Startup or Look flags don't reopen
    // the overlay while it stays composed.
    val show = remember { mutableStateOf(Startup.enabled && Look.startupAnimation && !Startup.played && !portalCalm()) }
    // portalCalm() is checked again on each recomposition, so turning calm mode on during playback
    // hides the overlay.
    if (show.value && !portalCalm()) {
        // Setting played during composition marks the overlay as seen the first time it draws, so
        // a later StartupOverlay starts with show false.
        Startup.played = true
        // The finish callback clears show, which removes the overlay on the next composition.
        LaunchPortal("Welcome Back", "Signing in…") { show.value = false }
    }
}
