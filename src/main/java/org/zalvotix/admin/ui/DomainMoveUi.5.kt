package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.DnsMoveState
import org.zalvotix.admin.app.DraftPhase
import org.zalvotix.admin.app.MovePhase
import org.zalvotix.admin.domains.RRset
import org.zalvotix.admin.domains.Zone
import org.zalvotix.admin.model.plural
import org.zalvotix.admin.provider.ProviderCatalogue

@Composable
private fun LinkStep(controller: Controller, domain: String, state: DnsMoveState?, newRegistrarName: String) {
    val src = state?.takeIf { it.phase == MovePhase.NEEDS_LINK }
    val copyFrom = src?.copyFrom
    val info = copyFrom?.let { controller.providers.info(it) ?: ProviderCatalogue.byId(it) }
    if (src == null || copyFrom == null || info == null) {
        PageLoading(state?.message?.takeIf { state.phase == MovePhase.WORKING }
            ?: "Looking at who keeps the records of $domain")
        return
    }
    // A new source starts from a fresh provider draft.
    val linkKey = remember(copyFrom) {
        controller.providers.draft.clear()
        controller.providers.phase = DraftPhase.EDITING
        controller.providers.message = ""
        copyFrom
    }
    if (!controller.secretsAvailable) {
        LibreVaultLine(controller, "company key")
    }
    controller.domains.linking[copyFrom]?.let { note ->
        LpCard {
            PageNote(LpIcons.Clock, note, Lp.Cyan)
        }
    }
    ProviderLinkCard(
        controller, info, linkKey,
        { controller.providers.phase = DraftPhase.EDITING },
        "Link ${info.name}",
        "${info.name} keeps the records today",
        LpIcons.Link,
    )
    val host = controller.domains.host(copyFrom)
    if (host != null && controller.domains.linking[copyFrom] == null) {
        PillButton(
            "Read the records", LpIcons.ArrowRight,
            {
                if (src.zoneReady) {
                    controller.domains.reviewRecords(domain, src.hostId)
                } else {
                    controller.domains.startMove(domain, src.hostId)
                }
            },
            Modifier.fillMaxWidth(),
            PillStyle.PRIMARY,
        )
    }
}

/** One record as a plain line: the name, then what a known TXT value is for,
 *  or the first value and how many more there are. */
internal fun recordLine(domain: String, r: RRset): String {
    val name = if (r.name == "@") domain else Zone.fqdn(r.name, domain)
    val first = r.values.firstOrNull().orEmpty().trim()
    if (r.type == "TXT") {
        val named = when {
            first.startsWith("") -> "mail rules (SPF)"
            first.startsWith("v=DMARC1") -> "mail policy (DMARC)"
            first.startsWith("v=DKIM1") -> "mail signature (DKIM)"
            first.startsWith("") -> "mail security (MTA-STS)"
            else -> null
        }
        if (named != null) return "$name$named"
    }
    val rest = if (r.values.size > 1) " +${r.values.size - 1}" else ""
    return "$name${first.trimEnd()}$rest"
}

@Composable
private fun ReviewStep(
    controller: Controller,
    domain: String,
    state: DnsMoveState,
    newRegistrarName: String,
) {
    val domains = controller.domains
    if (state.phase != MovePhase.REVIEW) {
        PageLoading(state.message)
        return
    }
    val confirmed = remember(domain) { mutableStateOf(false) }
    val gate = remember(domain) { mutableStateOf(false) }
    val publicOnly = state.copyFrom == "public"
    val from = fromName(controller, domain, state)
    val count = state.records.size
    StatusCard(
        tone = if (publicOnly) Tone.WARN else Tone.GOOD,
        headline = when {
            count == 0 -> "No records found"
            publicOnly -> "${plural(count, "record")} found in public DNS"
            else -> "${plural(count, "record")} found at $from"
        },
        reason = when {
            count == 0 ->
                "There is nothing to copy."
            publicOnly ->
                "Records public DNS can't show are not included. " +
                "Check that nothing you use is missing."
            else ->
                "All of them will be copied to $newRegistrarName. " +
                "Mail, the website and every app name keep working."
        },
        icon = if (publicOnly) LpIcons.Alert else LpIcons.Check,
    ) {
        // The records to be copied; once they are checked, the move can be asked for.
        state.records.forEach { record ->
            PageNote(LpIcons.Check, recordLine(domain, record), Lp.Cyan)
        }
        if (count > 0) {
            PillButton(
                if (confirmed.value) "Records checked" else "I checked the records",
                LpIcons.Check,
                { confirmed.value = !confirmed.value },
                Modifier.fillMaxWidth(),
                PillStyle.PRIMARY,
            )
            if (confirmed.value) {
                PillButton(
                    "Move $domain", LpIcons.BothWays,
                    { gate.value = true },
                    Modifier.fillMaxWidth(),
                    PillStyle.PRIMARY,
                )
            }
        }
    }
    if (gate.value) {
        val registrar = domains.switchableRegistrar(domain, state.hostId)
            ?.let { controller.providers.displayName(it) }
        val copied = if (count == 0) "The domain is added at $newRegistrarName"
            else "The ${plural(count, "record")} " +
                (if (count == 1) "" else "are") + " copied to $newRegistrarName and checked there"
        val nameServers = if (registrar != null) {
            "Then $registrar is told to use $newRegistrarName's name servers. "
        } else {
            "Then you set $newRegistrarName's name servers where you bought $domain; this page shows them. "
        }
        ConfirmSheet(
            title = "Move $domain$newRegistrarName?",
            body = "$copied. " + nameServers +
                "A backup of the old records is kept, and Undo puts everything back.",
            confirmLabel = "Move it",
            cancelLabel = "Cancel",
            onConfirm = { gate.value = false; domains.moveNow(domain) },
            onDismiss = { gate.value = false },
            subjectIcon = LpIcons.BothWays,
        )
    }
}
