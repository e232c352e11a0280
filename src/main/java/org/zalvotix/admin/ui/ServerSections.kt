/*
 * Builds the SSH keys and backups sections shown for one server, reading everything from the
 * Controller and writing back only through its action calls. KeysSection puts a setup prompt or a
 * login-problem card before the key list. BackupsSection hands a backup server to its own section
 * and stops. For other servers it stacks the backup cards in a fixed order. BackupStatusCard folds
 * the health document and the latest read of the receiving LibreBackup into one of three states.
 * WhereBackupsGoCard lists the destinations and keeps local flags for its add sheet.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import org.zalvotix.admin.app.BackupLine
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.Role
import org.zalvotix.admin.app.Roles
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.health.BackupServerRead
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.provider.Capability
import org.zalvotix.admin.provider.ProviderCatalogue
import org.zalvotix.admin.provider.ProviderInfo
import org.zalvotix.admin.status.Fmt
import org.zalvotix.admin.status.SshMode

/** The SSH keys this panel can log in to the server with. */
@Composable
fun KeysSection(c: Controller, s: Server, pair: Pair<String, Int>?) {
    // Read only for its side effect: if it is Compose state, a change to it recomposes this
    // section.
    c.secretsRev
    val mode = c.sshMode[s.id]
    var resetKey by remember(s.id) { mutableStateOf(false) }
    val otherKeys = c.adopt.otherKeys[s.id]

    SectionHeader(
        LpIcons.key,
        "SSH keys",
        "Which keys can log in to ${s.name}",
    )

    // Until the first key is in, connecting LibreVault comes first.
    if (c.backIn.awaitingFirstKey(s)) {
        // Shown while backIn still waits for the first key, and this takes precedence over any SSH
        // mode, so a failed-login card never appears at the same time.
        LpCard {
            CardTitle(
                LpIcons.wrench,
                "Finish setting up: connect LibreVault",
                "LibreVault gives this computer its way in to ${s.name}",
            )
            VSpace(8)
            PrimaryButton(
                "Connect LibreVault",
                LpIcons.key,
                { c.connectLibreVault() },
                Modifier.fillMaxWidth(),
            )
        }
    } else if (mode == SshMode.AUTH_FAILED || mode == SshMode.KEY_LOCKED) {
        // Only AUTH_FAILED and KEY_LOCKED get this highlighted card; any other mode, or no mode
        // recorded for this server, shows nothing above the key list.
        LpCard(highlight = true) {
            // The outer branch admits just two modes, so the else here always means AUTH_FAILED.
            val title = when (mode) {
                SshMode.KEY_LOCKED -> "The key is locked"
                else -> "The server refused the login"
            }
            // The subtitle is the stored SSH note for this server, dropped when it is missing or
            // blank.
            CardTitle(
                LpIcons.alert,
                title,
                c.sshNote[s.id]?.takeIf { it.isNotBlank() },
            )
            VSpace(8)
            Text(
                when (mode) {
                    SshMode.KEY_LOCKED ->
                        "Unlock your SSH key (or add it to your agent), then check again. " +
                            "Nothing is tried until then, so nothing can lock you out."
                    else ->
                        "${Brand.name} stopped asking so it cannot lock you out. " +
                            "If no key can log in, Get me back in on the Overview " +
                            "lists the ways back."
                },
                style = MaterialTheme.typography.bodyMedium,
            )
        }
    }

    // The keys themselves, plus the rest of the Keys settings.
    SshKeysContent(c, s)
    SshKeyRefreshCard(c)
    MoreSettingsCard(c, s)
}

/** Where this server's backups go; a backup server gets its own section. */
@Composable
fun BackupsSection(c: Controller, s: Server) {
    // A server that backupServers treats as a backup server gets its own section, and none of the
    // cards below are built for it.
    if (c.backupServers.isBackupServer(s)) {
        BackupServerSection(c, s)
        return
    }

    c.secretsRev
    // The branch is chosen by role here, which is a separate test from the one above.
    val isBackupServer = Roles.of(s) == Role.BACKUP
    // Only connected providers that can store backups, passed on as the storage count in
    // WhereBackupsGoCard.
    val allStores = ProviderCatalogue.with(Capability.STORE_BACKUPS, c.providers.connectedIds)
    // The candidate sinks: every other server with the BACKUP role, leaving out paired members. A
    // server with paired == null counts as not a member.
    val backupServers = c
        .servers
        .filter {
            it.id != s.id &&
                it.paired?.isMember != true &&
                Roles.of(it) == Role.BACKUP
        }

    // Only the backup-relevant findings.
    val findings = c.safety.findings(s).filter {
        it.id == "no-offsite" || it.id == "backup-same-company"
    }

    SectionHeader(
        LpIcons.drive,
        "Backups",
        if (isBackupServer) "${s.name} keeps other servers' backups"
        else "Where ${s.name}'s backups go",
    )

    for (f in findings) {
        NoteLine("${f.title}. ${f.text}", tint = Lp.amber, icon = LpIcons.warn)
    }

    // A BACKUP-role server shows where it is backed up plus an explanation, then returns before
    // the job cards, which do not apply to it.
    if (isBackupServer) {
        BackedUpToCard(c, s)

        // A backup server has no backups of its own.
        LpCard {
            Text(
                "A LibreBackup keeps other servers' backups and has no backup jobs of its own.",
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        return
    }

    // The cards run in this order: status, standbys, keys, destinations, disconnect, tidy, then
    // the jobs link.
    BackupStatusCard(c, s)

    StandbysCard(c, s)

    BackupKeysCard(c, s)

    WhereBackupsGoCard(c, s, allStores, backupServers)

    DisconnectCard(c, s)

    TidyBackupsCard(c, s)

    // The backup jobs open in ZalvoTix when the server can be reached there.
    val canOpen = s.paired != null ||
        (s.runsZalvoTix == true && !s.webUrl.isNullOrBlank())
    // The jobs row can be opened if the server is paired, or if it runs ZalvoTix and has a
    // non-blank WebUI address. For example, runsZalvoTix true with webUrl "" leaves it disabled
    // with the "No WebUI address" hint.
    LpCard {
        PlaceRow(
            LpIcons.home,
            null,
            "Backup jobs and restores",
            "Opens in ZalvoTix",
            Lp.faint,
            true,
            if (canOpen) {
                { c.openPanel(s, "/apps/overview/backups") }
            } else null,
        )
        if (!canOpen) {
            VSpace(6)
            val caps = c.caps.of(s)
            // The hint asks for an address when ZalvoTix is known to be present, from caps or the
            // server record; otherwise it says ZalvoTix is not installed.
            Text(
                if (caps?.lp == true || s.runsZalvoTix == true)
                    "No WebUI address is saved for this server yet. Add one with Edit."
                else "ZalvoTix isn't on this server yet.",
                color = Lp.faint,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}
/** A stored place, or a destination, as a row. */
@Composable
private fun PlaceRow(
    icon: ImageVector,
    appId: String?,
    title: String,
    subtitle: String,
    subtitleColor: Color,
    disabled: Boolean = false,
    onClick: (() -> Unit)?,
) {
    // The row is clickable, with the arrow at its end, only when onClick is given; disabled only
    // changes how EntryBox draws it.
    EntryBox(
        disabled,
        if (onClick != null) Modifier.clickable(
            role = androidx.compose.ui.semantics.Role.Button,
            onClick = onClick,
        ) else Modifier,
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The app's own icon is used only when an appId is given and AppIcons has an icon for
            // it; otherwise the generic badge is shown.
            if (appId != null && AppIcons.of(appId) != null) {
                AppIconImage(appId, 34.dp)
            } else {
                IconBadge(icon, Lp.cyan, 34.dp)
            }
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                OneLine(title, style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold))
                Text(subtitle, color = subtitleColor, maxLines = 2, style = MaterialTheme.typography.bodySmall)
            }
            if (onClick != null) {
                Icon(LpIcons.arrowRight, null, Modifier.size(18.dp), tint = Lp.faint)
            }
        }
    }
}
@Composable
fun BackupStatusCard(c: Controller, s: Server) {
    val now = c.p.now()
    val doc = c.health.doc(s)
    val line = BackupLine.of(doc, c.p.now())
    // What the LibreBackup the backups go to reports.
    val remote = c.backupServers.sourceFor(s)
    // The newest backup time across jobs whose schedule is not "off". It is null when there is no
    // document, no job list or no timestamps.
    val newest = doc?.backups
        ?.filter { it.schedule != "off" }?.mapNotNull { it.newestMs }?.maxOrNull()
    // Only an explicit ok == false counts as bad; a missing read or a null ok does not.
    val destinationBad = remote?.second?.ok == false
    // Failure wins over everything else. A local line that is OK but has a destination with ok ==
    // false shows FAILED. With no local line but a known destination the state is OK, and with
    // neither it is NONE_YET.
    val state = when {
        line?.failed == true || destinationBad -> BackupLine.State.FAILED
        line != null -> line.state
        remote != null -> BackupLine.State.OK
        else -> BackupLine.State.NONE_YET
    }
    // The age comes from the local newest backup first and falls back to the age the remote read
    // reports.
    val ago = newest?.let { Fmt.ago(it, now) }
        ?: remote?.second?.let { BackupServerRead.age(it, now) }
    val remoteNote = remote?.second?.takeIf { it.ok == false }?.note
    val (tone, headline, subline) = when (state) {
        BackupLine.State.OK -> Triple(
            Tone.GOOD,
            "Backups are fine",
            if (ago != null) "Last backup $ago" else "The last one worked",
        )
        // When the destination failed, its note replaces the "last backup" wording.
        BackupLine.State.FAILED -> Triple(
            Tone.BAD,
            "The last backup failed",
            remoteNote ?: if (ago != null) "Last backup $ago" else "Look at the backup jobs in ZalvoTix",
        )
        BackupLine.State.NONE_YET -> Triple(
            Tone.WARN,
            "No backup yet",
            "Nothing has been backed up from ${s.name}",
        )
    }
    StatusCard(
        tone,
        headline,
        subline,
        infoTitle = "Backups",
        info = "The state of the last backups of ${s.name}. Stored is how much " +
            "a LibreBackup holds for it; Restore tested is the last time a backup was " +
            "opened to prove it can be restored. What is backed up and how often is " +
            "set in ZalvoTix on the server.",
    ) {
        VSpace(10)
        Row(
            Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // A label with its value below it.
            val infoChip: @Composable (String, String, Modifier) -> Unit = { label, value, modifier ->
                Column(modifier) {
                    Text(label, color = Lp.faint, style = MaterialTheme.typography.labelSmall)
                    Text(value, style = MaterialTheme.typography.bodyMedium)
                }
            }
            // Both chips need a remote read; without one they show the fixed "Not known" and "Not
            // yet".
            infoChip(
                "Stored",
                remote?.second?.let { BackupServerRead.quotaShort(it) } ?: "Not known",
                Modifier.weight(1f),
            )
            infoChip(
                "Restore tested",
                remote?.second?.let { BackupServerRead.drillShort(it.drill, now) } ?: "Not yet",
                Modifier.weight(1f),
            )
        }
    }
}
/** Where the backups of this server can also go: the LibreBackups
 *  it sends to and the storage connected in Providers. */
@Composable
fun WhereBackupsGoCard(
    c: Controller,
    s: Server,
    storage: List<ProviderInfo>,
    sinks: List<Server>,
) {
    val now = c.p.now()
    // This holds a single server, so at most one sink row below gets quota figures.
    val lastRead = c.backupServers.sourceFor(s)
    var addOpen by remember(s.id) { mutableStateOf(false) }
    val link = c.backupLink
    // The server counts as locked unless its caps report basic as true, so unknown caps also lock
    // the off-site row.
    val locked = c.caps.of(s)?.basic != true

    LpCard {
        CardTitle(LpIcons.drive, "Where backups can go", null)
        VSpace(8)

        // The LibreBackups this server sends its backups to.
        for (sink in sinks) {
            // A sink shows quota only when it is the server from the last read; any other sink
            // gets the fixed history text.
            val read = lastRead?.takeIf { it.first.id == sink.id }?.second
            PlaceRow(
                LpIcons.drive,
                null,
                "Backed up to ${sink.name}",
                read?.let { BackupServerRead.quotaShort(it) } ?: "This LibreBackup keeps its own history",
                Lp.faint,
                onClick = null,
            )
        }

        // Copying off-site needs the server unlocked.
        PlaceRow(
            LpIcons.drive,
            null,
            "Off-site to LibreBackup",
            if (locked) "Goes in once the server is unlocked"
            else "Copy backups off-site to a LibreBackup",
            if (locked) Lp.amber else Lp.faint,
            disabled = locked,
            onClick = if (locked) null else {
                // The link goes to the first LibreBackup this app knows, other than the server itself.
                { c.backupServers.backupServers().firstOrNull { it.id != s.id }?.let { link.open(s, it) } }
            },
        )

        // Only a count of the storage is shown here, and nothing when the list is empty.
        if (storage.isNotEmpty()) {
            Text(
                "${storage.size} connected in Providers can keep backups.",
                color = Lp.faint,
                style = MaterialTheme.typography.labelSmall,
            )
        }

        // The flag is remembered per server id, so switching servers closes the sheet.
        TextButton({ addOpen = true }) {
            Icon(LpIcons.plus, null, Modifier.size(14.dp))
            Spacer(Modifier.width(6.dp))
            Text("Add a place")
        }
    }

    // The storage box card always follows the destinations card, whatever the lock state.
    StorageBoxCard(c, s)

    // The backup link sheet, while the link is open for this server.
    if (link.lp?.id == s.id) {
        // The sheet appears only while the backup link is open for this server. Opening it for
        // another server hides it here.
        BackupLinkSheet(c)
    }

    // Tapping the entry clears the flag before navigating, so the sheet is already closed when
    // Providers opens.
    if (addOpen) {
        LpSheet(
            "Add a place",
            "Where ${s.name}'s backups can also go",
            onClose = { addOpen = false },
            icon = LpIcons.plus,
        ) {
            EntryBox(
                true,
                Modifier.clickable(
                    role = androidx.compose.ui.semantics.Role.Button,
                    onClick = {
                        addOpen = false
                        c.go(Screen.Providers)
                    },
                ),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconBadge(LpIcons.plus, Lp.cyan, 34.dp)
                    Spacer(Modifier.width(12.dp))
                    Text("Connect storage in Providers", style = MaterialTheme.typography.bodyLarge)
                }
            }
        }
    }
}
