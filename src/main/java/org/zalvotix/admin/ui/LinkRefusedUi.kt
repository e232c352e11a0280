package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.text.AnnotatedString
import kotlinx.coroutines.delay
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.Refusal
import org.zalvotix.admin.provider.ProviderCatalogue

/**
 * The page shown for a host whose connection was refused. Offers a link to the
 * provider's settings (copying the public address first) when the refusal is an
 * IP restriction, and always a "Check again" action.
 */
@Composable
fun LinkRefusedCard(c: Controller, r: Refusal) {
    val net = c.domains
    val clipboard = LocalClipboardManager.current
    // Keyed on the host, so the address lookup runs once per refusal rather than on every
    // recomposition.
    LaunchedEffect(r.hostId) { net.findIp() }
    val link = RefusedWords.settingsUrl(r)
    PageState(
        LpIcons.warn,
        RefusedWords.title(r),
        RefusedWords.line(r, net.publicIp),
        Lp.amber,
        info = RefusedWords.info(r, net.publicIp),
    ) {
        // When no address is known yet, the button skips the clipboard and notice but still opens
        // the settings page.
        val ip = net.publicIp
        if (r.ipOff && link != null) PillButton(
            "Allow this connection at ${r.company}",
            LpIcons.external,
            onClick = {
                if (ip != null) {
                    clipboard.setText(AnnotatedString(ip))
                    c.say("Your address is copied — paste it under Whitelisted IPs")
                }
                c.openUrl(link, true)
            },
            modifier = Modifier.fillMaxWidth(), style = PillStyle.PRIMARY,
        )
        // Primary only when the allow button is absent, so the card always has exactly one primary
        // action.
        PillButton(
            "Check again", LpIcons.refresh,
            onClick = { net.readAgain() },
            modifier = Modifier.fillMaxWidth(),
            style = if (r.ipOff && link != null) PillStyle.TONAL else PillStyle.PRIMARY,
            busy = net.listBusy, busyLabel = "Checking…",
        )
    }
}

/** Every card for [hostId] (null = all), in order — for a list page to render inline. */
@Composable
fun LinkRefusedCards(c: Controller, hostId: String? = null) {
    // Matches the exact id or its base id, so asking for a base host also shows cards for hosts
    // derived from it.
    c.domains.refusals()
        .filter { hostId == null || it.hostId == hostId || ProviderCatalogue.baseId(it.hostId) == hostId }
        .forEach { LinkRefusedCard(c, it) }
}

/** Re-checks automatically: when the window regains focus, and every 30 seconds
 *  while inventory errors remain. */
@Composable
fun RefusalWatcher(c: Controller) {
    val focused = LocalWindowInfo.current.isWindowFocused
    // Focus loss also relaunches this, but only regaining focus triggers a re-check.
    LaunchedEffect(focused) { if (focused) c.domains.onResume() }
    val hasRefusals = c.domains.inventoryErrors.isNotEmpty()
    // Keyed on whether errors exist, so clearing them restarts this effect, which returns at once
    // and ends the loop; it waits 30 seconds before each check rather than reading immediately.
    LaunchedEffect(hasRefusals) {
        if (!hasRefusals) return@LaunchedEffect
        while (true) {
            delay(30_000)
            c.domains.watchNetwork()
        }
    }
}
