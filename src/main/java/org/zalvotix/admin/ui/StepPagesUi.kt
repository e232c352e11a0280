package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.FoundCompany
import org.zalvotix.admin.app.ServerSection
import org.zalvotix.admin.install.DomainStep
import org.zalvotix.admin.install.Engine
import org.zalvotix.admin.install.HardenStep
import org.zalvotix.admin.install.InstallLpStep
import org.zalvotix.admin.install.InstallStep
import org.zalvotix.admin.install.SshVpnStep
import org.zalvotix.admin.install.StepChoice
import org.zalvotix.admin.install.StepCtx
import org.zalvotix.admin.install.StepStatus
import org.zalvotix.admin.model.Server

/** Plain text action with no background or border. */
@Composable
fun QuietLink(text: String, icon: ImageVector, onClick: () -> Unit) {
    Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
        Row(
            Modifier.clip(RoundedCornerShape(10.dp))
                .clickable(role = Role.Button, onClick = onClick)
                .heightIn(min = minTouch)
                .padding(horizontal = 16.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The icon has no content description. The text next to it carries the meaning for
            // screen readers.
            Icon(icon, null, Modifier.size(16.dp), tint = Lp.muted)
            Spacer(Modifier.width(6.dp))
            Text(text, color = Lp.muted, fontSize = 14.sp, fontWeight = FontWeight.Medium)
        }
    }
}

/**
 * The button that moves on after a step is explained. It is hidden in the one-step flow.
 */
@Composable
fun WalkNext(c: Controller, label: String = "Next", onClick: () -> Unit = { c.installer.advance() }) {
    // In the one-step flow nothing is drawn, so no way forward appears.
    if (c.installer.single) return
    PillButton(label, LpIcons.ArrowRight, onClick, Modifier.fillMaxWidth(), PillStyle.FILLED)
}

/**
 * "Skip for now" as a quiet link rather than a button. It appears only where [Engine.canSkip] allows
 * it, and never in the one-step flow.
 */
@Composable
fun SkipAction(c: Controller, step: InstallStep, x: StepCtx) {
    // Both conditions must pass: the flow must not be single, and Engine.canSkip must allow this
    // step with this context.
    if (c.installer.single || !Engine.canSkip(step, x)) return
    QuietLink("Skip for now", LpIcons.Skip) { skipStep(c, step, x) }
}

/**
 * Closes public SSH once the private network is proven, and shows the progress and the server's
 * safety-net timer while it does.
 *
 * With the server's root login the card offers the button that closes SSH; without it, a short note
 * and a way to add that login.
 */
@Composable
fun SshVpnPage(c: Controller) {
    val installer = c.installer
    val ctx = installer.ctx()
    val actor = rememberActor(c)
    // Without a server the page renders nothing, and no effect is started.
    val server = ctx.server ?: return
    LaunchedEffect(server.id) {
        // Facts are read only if none are cached for this server. The root probe runs again every
        // time the server id changes.
        if (c.sshVpn.facts[server.id] == null) c.sshVpn.read(server)
        c.caps.probeRoot(server)
    }
    val facts = c.sshVpn.facts[server.id]
    /** wall-clock ms when the fix began, so the safety net counts down in real time. */
    var startedAt by remember { mutableStateOf(0L) }
    // The ticker restarts whenever actor.busy flips, so the clock is fresh the moment the fix
    // starts. It updates once a second, which is what the countdown below needs.
    val now by produceState(initialValue = c.p.now(), actor.busy) {
        while (true) { value = c.p.now(); delay(1000) }
    }
    when {
        actor.busy -> {
            // The stage is read from the prefix of the progress text. Any text that isn't
            // recognised falls back to stage 0, so the first line stays current.
            val stage = when {
                actor.progress.startsWith("Trying") -> 0
                actor.progress.startsWith("Arming") -> 1
                actor.progress.startsWith("Closing") -> 2
                actor.progress.startsWith("Checking") -> 3
                else -> 0
            }
            // This is set only on the first busy frame after startedAt was zeroed, so elapsed time
            // counts from the start of this run. It does not count from when the page was opened.
            if (startedAt == 0L) startedAt = now
            val elapsedSec = (now - startedAt) / 1000
            // Clamped so the timer stops at 0:00 instead of going negative. For example,
            // undoAfterSec 300 with 75 s elapsed gives 225, shown as "3:45".
            val remaining = (c.sshVpn.undoAfterSec - elapsedSec).coerceAtLeast(0L)
            Column(
                Modifier.fillMaxWidth().iconBoxFill(Lp.cyan, RoundedCornerShape(22.dp)).padding(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconBadge(LpIcons.Refresh, Lp.cyan, 40.dp)
                    Spacer(Modifier.width(12.dp))
                    Text("Closing safely", color = Lp.strong, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                }
                VSpace(2)
                listOf(
                    "Tried SSH over the VPN",
                    "Let the private network in",
                    "Closed it to the internet",
                    "Checking you can still get in",
                ).forEachIndexed { i, step ->
                    EntryBox(false, Modifier, false) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            // Lines before the current stage get a check. The current line is
                            // drawn in ink but still shows a clock.
                            Icon(
                                if (i < stage) LpIcons.Check else LpIcons.Clock,
                                null, Modifier.size(16.dp),
                                tint = if (i < stage) Lp.green else Lp.faint,
                            )
                            Spacer(Modifier.width(10.dp))
                            Text(step, color = if (i <= stage) Lp.ink else Lp.muted, fontSize = 14.sp)
                        }
                    }
                }
                /** Live countdown to the server reopening SSH on its own if anything fails to confirm. */
                if (startedAt != 0L && stage >= 1) {
                    Row(
                        Modifier.fillMaxWidth().iconBoxFill(Lp.amber, RoundedCornerShape(14.dp))
                            .padding(start = 12.dp, top = 4.dp, bottom = 4.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(LpIcons.Clock, null, Modifier.size(16.dp), tint = chipInk(Lp.amber, Look.palette))
                        Spacer(Modifier.width(8.dp))
                        Text(
                            "Safety net · ${remaining / 60}:${(remaining % 60).toString().padStart(2, '0')} left",
                            modifier = Modifier.weight(1f), color = chipInk(Lp.amber, Look.palette),
                            fontSize = 14.sp, fontWeight = FontWeight.Bold,
                        )
                        InfoButton(
                            "Safety net",
                            "If you lose access while SSH closes, the server opens it again by itself when this timer runs out. Nothing here can lock you out.",
                        )
                    }
                }
            }
        }
        // The facts are still being read, so no action is offered yet.
        facts == null -> StatusCard(
            Tone.PLAIN, "Looking at the firewall", null, icon = LpIcons.Clock,
            infoTitle = "SSH over the VPN",
            info = "A server with SSH open to the internet is tried by strangers all day. Over the private network only your own devices can reach it. The app proves the private way works from this device before it closes anything, and a timer on the server opens SSH again by itself if you lose access.",
        )
        // With no public rules left, SSH is already closed and the walk can move on.
        facts.publicRules.isEmpty() -> {
            StatusCard(
                Tone.GOOD, "SSH over the VPN", "Closed to the internet",
                infoTitle = "SSH over the VPN",
                info = "A server with SSH open to the internet is tried by strangers all day. Over the private network only your own devices can reach it. The app proves the private way works from this device before it closes anything, and a timer on the server opens SSH again by itself if you lose access.",
            )
            WalkNext(c)
        }
        else -> {
            StatusCard(
                Tone.WARN, "SSH is open to the internet", null,
                infoTitle = "SSH over the VPN",
                info = "A server with SSH open to the internet is tried by strangers all day. Over the private network only your own devices can reach it. The app proves the private way works from this device before it closes anything, and a timer on the server opens SSH again by itself if you lose access.",
            ) {
                ChipRow { SshVpnMetaChips(facts) }
                /** closing SSH needs the server's root login on this device. */
                if (c.caps.canAdmin(server)) {
                    PillButton("Close it safely", LpIcons.Lock, {
                        /** restart the displayed timer at the real moment the fix starts, not at entry. */
                        startedAt = 0L
                        actor.run(SshVpnStep, ctx, StepChoice("close", "Close it with the safety check")) {
                            installer.advance()
                        }
                    }, Modifier.fillMaxWidth(), PillStyle.POSITIVE, busy = actor.busy)
                } else {
                    /** say why the button is missing and offer to add the root login. */
                    NoteLine(
                        "Needs the server's root login. This device doesn't have it yet.",
                        Lp.amber, LpIcons.Warn,
                        c.caps.of(server)?.cantActNote(server.name),
                    )
                    PillButton(
                        "Add this device's root login",
                        LpIcons.Key,
                        { c.installer.openStep(server, HardenStep.id) },
                        Modifier.fillMaxWidth(),
                        PillStyle.PRIMARY,
                    )
                }
            }
            /** the way out, written as words rather than a button. */
            if (!installer.single) QuietLink("Keep it open", LpIcons.Skip) {
                skipStep(c, SshVpnStep, ctx)
            }
        }
    }
    // The error shows under every branch, but only once the actor is idle. A message from a
    // previous attempt is hidden while a new one runs.
    if (!actor.busy) actor.error?.let { NoteLine(it, Lp.red, LpIcons.Warn) }
}

/**
 * Shown when ZalvoTix is installed on the server, with its version and a way to open it.
 */
@Composable
fun InstallDoneCard(c: Controller, s: Server, alreadyInstalled: Boolean) {
    val version = s.paired?.version
    // Only an explicit false counts as up to date. A null, from an unpaired server or an unknown
    // state, does not.
    val upToDate = s.paired?.updateAvailable == false
    val extra = listOfNotNull(
        version?.let { "Version $it" },
        "up to date".takeIf { upToDate },
    ).joinToString(" · ").takeIf { it.isNotBlank() }
    StatusCard(
        Tone.GOOD, if (alreadyInstalled) "Already installed" else "Installed", extra,
        infoTitle = "ZalvoTix",
        info = InstallLpStep.explain(c.installer.ctx()).info,
    ) {
        // The open button needs either a web address or a pairing.
        if (!s.webUrl.isNullOrBlank() || s.paired != null) {
            PillButton("Open ZalvoTix", LpIcons.External, { c.openPanel(s) },
                Modifier.fillMaxWidth(), PillStyle.POSITIVE)
        }
    }
}

/**
 * Links the company found for the server, or for its domains, to one of the provider accounts.
 *
 * Shows the step as done when it is, waits while the company is looked up, and says so when the
 * company isn't known. Otherwise it lists the accounts to pick from, offers to add one, and links.
 */
@Composable
fun CompanyLinkPage(c: Controller, step: InstallStep) {
    val installer = c.installer
    val ctx = installer.ctx()
    val actor = rememberActor(c)
    val server = ctx.server ?: return
    LaunchedEffect(server.id) {
        c.domains.readServer(server)
        c.companies.loadHosting(server)
        DomainStep.domainsOf(ctx).forEach { c.companies.loadDomain(it) }
    }
    // The "hostco" step takes the hosting company stored for this server. Other steps take the
    // first domain whose company is known. Both stay null until the loads above fill them.
    val found: FoundCompany? = if (step.id == "hostco") c.companies.hosting[server.id]
        else DomainStep.domainsOf(ctx).firstNotNullOfOrNull { c.companies.domain[it] }
    val status = step.detect(ctx)
    // The done check runs before the company lookup, so a finished step never waits on "Looking
    // for it".
    if (status is StepStatus.Done) {
        StatusCard(Tone.GOOD, step.title, status.note, infoTitle = step.title, info = step.explain(ctx).info)
        return
    }
    if (found == null) {
        StatusCard(Tone.PLAIN, "Looking for it", null, icon = LpIcons.Search,
            infoTitle = step.title, info = step.explain(ctx).info)
        return
    }
    // For hosting, the subject is the server's IP, or its name when there is no IP. For a domain,
    // it is the value in found.by.
    val subject = if (step.id == "hostco") c.dnsWanted.ipOf(server) ?: server.name else found.by
    NoteLine("$subject belongs to ${found.name}", Lp.green, LpIcons.Check)
    // A company without an id has no provider accounts to link, so the page stops at the warning.
    val id = found.id ?: run {
        StatusCard(Tone.WARN, "Unknown company", found.name, infoTitle = step.title,
            info = "This company isn't in ZalvoTix's list yet, so there is no login to link.")
        return
    }
    // The picked state below is keyed on this list, so any change to the accounts resets the
    // choice to the first one. An empty list gives null.
    val accounts = c.providers.accountsOf(id)
    /** The first account is picked until another one is chosen. */
    val picked = remember(accounts) { mutableStateOf(accounts.firstOrNull()) }
    LpCard {
        CardTitle(LpIcons.Link, "Which ${found.name} account?", null) {
            InfoButton(step.title, step.explain(ctx).info)
        }
        VSpace(6)
        accounts.forEach { account ->
            EntryBox(
                false,
                Modifier.clip(RoundedCornerShape(14.dp))
                    .clickable(role = Role.RadioButton) { picked.value = account },
                false,
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(account, Modifier.weight(1f), color = Lp.ink, fontSize = 14.sp)
                    if (picked.value == account) Icon(LpIcons.Check, null, Modifier.size(16.dp), tint = Lp.green)
                }
            }
        }
        /** opens the company's login page when there is no account yet, otherwise adds another. */
        EntryBox(
            false,
            Modifier.clip(RoundedCornerShape(14.dp)).clickable(role = Role.Button) {
                // With no accounts yet this opens the company itself. Otherwise it adds another
                // account for the same company.
                if (accounts.isEmpty()) c.providers.open(id) else c.providers.addAccount(id)
            },
            false,
        ) {
            Text(
                if (accounts.isEmpty()) "Add a ${found.name} account" else "Add another account",
                color = Lp.ink, fontSize = 14.sp, fontWeight = FontWeight.Medium,
            )
            Text(
                "opens ${found.name}'s login page, then an account menu appears here to connect",
                color = Lp.faint, fontSize = 12.sp,
            )
        }
        VSpace(10)
        PillButton(
            if (step.id == "hostco") "Link this server" else "Link this company",
            LpIcons.Link,
            {
                // A null pick does nothing. The button is also disabled in that case.
                picked.value?.let { account ->
                    actor.run(step, ctx, StepChoice(account, "Link")) {
                        /** Linked: leave the walkthrough for the server's setup section. */
                        installer.leave()
                        c.select(server.id)
                        c.section = ServerSection.SETUP
                    }
                }
            },
            Modifier.fillMaxWidth(), PillStyle.POSITIVE, enabled = picked.value != null,
            busy = actor.busy,
        )
    }
    /** a way out, written as words, back to the server's setup section. */
    QuietLink("Not now", LpIcons.Skip) {
        installer.leave()
        c.select(server.id)
        c.section = ServerSection.SETUP
    }
}
