package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.platform.PartnerApp

/** picks the icon a partner card shows, by the app's id. */
fun partnerIcon(app: PartnerApp): ImageVector = when (app.id) {
    "librevpn" -> LpIcons.libreVpn
    "librevault" -> LpIcons.libreVault
    else -> LpIcons.grid
}

/** words for the running install, from the download fraction. */
fun installWords(p: Float): String = "Downloading ${(p * 100).toInt().coerceIn(0, 100)}%"

/** state-driven install button for one partner card. */
@Composable fun PartnerInstallButton(
    c: Controller,
    app: PartnerApp,
    modifier: Modifier = Modifier,
    idleLabel: String = "Install ${app.title}",
) {
    val ps = c.partners
    // only the card whose id is busy shows progress; the others keep their idle label.
    val busy = ps.busy == app.id
    // a progress of 0.423 reads "Downloading 42%"; values outside 0..1 are clamped to 0 or 100.
    PillButton(
        text = if (busy) installWords(ps.progress) else idleLabel,
        icon = LpIcons.download,
        onClick = { ps.install(app) },
        modifier = modifier,
        style = PillStyle.POSITIVE,
        enabled = ps.busy == null,
    )
}

/**
 * one entry in the partner list: art, title, badge and line, an installed mark and an info
 * button, plus an install button while the app is missing.
 */
@Composable fun PartnerAppRow(c: Controller, app: PartnerApp, first: Boolean) {
    val ps = c.partners
    val installed = ps.installed(app)
    EntryBox(first = first) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            PartnerArt(app, partnerIcon(app), 40.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                Text(app.title, maxLines = 1, style = MaterialTheme.typography.bodyLarge)
                app.badge?.let { Spacer(Modifier.height(4.dp)); Tag(it, Lp.cyan); Spacer(Modifier.height(4.dp)) }
                Text(app.line, color = Lp.faint, style = MaterialTheme.typography.bodySmall)
            }
            if (installed) {
                Icon(LpIcons.checkCircle, "Installed", Modifier.size(22.dp), tint = Lp.green)
            }
            InfoButton(title = app.title, text = app.info)
        }
        if (!installed) {
            VSpace(10)
            PartnerInstallButton(c, app, Modifier.fillMaxWidth())
        }
    }
}

/** the partner apps currently offered. */
private fun hubOffered(c: Controller): List<PartnerApp> = c.partners.offered()

/**
 * while a partner install is awaited, polls every 1.5 s and reports each app that arrives.
 * restarts whenever the awaited app changes.
 */
@Composable fun PartnerWatch(c: Controller, onArrived: (PartnerApp) -> Unit) {
    val ps = c.partners
    // the running loop reads the latest callback through this, so a new lambda on recomposition
    // does not restart the polling.
    val arrive = rememberUpdatedState(onArrived)
    // keyed on the awaited app, so a change cancels the loop and starts a new one; when nothing is
    // awaited the loop ends at once.
    LaunchedEffect(ps.waiting) {
        while (ps.waiting != null) {
            // the wait comes before each poll, so the first check is 1.5 s after waiting begins.
            delay(1500)
            ps.poll()?.let { arrive.value(it) }
        }
    }
}

/** the partner hub's error, if any, as a red note line. */
@Composable fun PartnerError(c: Controller) {
    val ps = c.partners
    // the spacer appears only with an error, so no gap is left otherwise.
    ps.error?.let { VSpace(8); NoteLine(it, Lp.red, LpIcons.alert) }
}

/**
 * the intro's recommended apps step: each partner app installable in place, then a button to the
 * next step ("Skip" while any app is missing, else "Continue").
 */
@Composable fun AppsIntroContent(c: Controller) {
    val ps = c.partners
    // the empty callback still keeps polling alive on this step, so arrivals update the hub state.
    PartnerWatch(c) { }
    Text("Recommended apps", color = Lp.ink, fontSize = 26.sp,
        fontWeight = FontWeight.Bold, lineHeight = 32.sp)
    VSpace(6)
    Text("Work best with ${Brand.name}. You can add them later.",
        color = Lp.muted, style = MaterialTheme.typography.bodyMedium)
    VSpace(18)
    LpCard {
        hubOffered(c).forEachIndexed { i, app -> PartnerAppRow(c, app, first = i == 0) }
        PartnerError(c)
    }

    VSpace(18)
    // with no offered apps, all() is true and the button reads "Continue".
    val allDone = hubOffered(c).all { ps.installed(it) }
    PrimaryButton(
        text = if (allDone) "Continue" else "Skip",
        icon = LpIcons.arrowRight,
        onClick = c::introNext,
    )
}
