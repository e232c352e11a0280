package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server

// The dashboard blocks in the order they show: the tiles, then the status blocks
// (minus the Software line). Each block's chips carry their own actions.
fun dashBlocks(
    c: Controller,
    s: Server,
    mine: List<ThisRow>,
    go: (ChipTarget) -> Unit,
): List<DashBlock> {
    // Tiles keep the order of mine.
    val tiles =
        mine.map { row ->
            // The extra section shown under the Apps row's chips: BsUsersExtra on a
            // backup server, AppsUsersExtra everywhere else.
            val extra: (@Composable () -> Unit)? =
                if (row.key == "apps") {
                    {
                        // This check runs each time the extra section is composed, not when the
                        // blocks are built, so it reflects the server's state at draw time.
                        if (c.backupServers.isBackupServer(s)) {
                            BsUsersExtra(c, s)
                        } else {
                            AppsUsersExtra(c, s)
                        }
                    }
                } else {
                    null
                }
            // Tap yields the action to run, or null when the chip has no target.
            val base =
                DashBlock(
                    row.key,
                    row.icon,
                    row.title,
                    row.chips,
                    open = row.opens?.let { target -> { go(target) } },
                    tap = { chip -> chip.target?.let { target -> { go(target) } } },
                    extra = extra,
                    // The Apps tile always carries this fixed list of targets.
                    tail =
                        if (row.key == "apps") {
                            listOf(
                                ChipTarget.APPS,
                                ChipTarget.LOGINS,
                                ChipTarget.PEOPLE,
                                ChipTarget.INVITE,
                                ChipTarget.ADD_DEVICE,
                            )
                        } else {
                            emptyList()
                        },
                )
            // The Apps tile gets two more chips: "Add an admin" on a backup server reached
            // over SSH with a backup doc, else "Invite user" where this admin may invite;
            // "Add device" comes with either.
            when {
                // Order matters: a backup server reached over SSH with a backup doc gets "Add an
                // admin" even if this admin could also invite. A backup server missing either one
                // falls through to the invite check below.
                row.key == "apps" && c.backupServers.isBackupServer(s) && c.hasSsh(s) && c.backupServers.doc(s) != null ->
                    DashBlock(
                        base.key,
                        base.icon,
                        base.title,
                        base.chips +
                            StatusChip(
                                "Add an admin",
                                LpIcons.userPlus,
                                Lp.green,
                                target = ChipTarget.INVITE,
                                group = "Users",
                                hint = "Add an admin",
                            ) +
                            StatusChip(
                                "Add device",
                                LpIcons.phone,
                                Lp.green,
                                target = ChipTarget.ADD_DEVICE,
                                group = "Devices",
                                hint = "Add device",
                            ),
                        open = base.open,
                        tap = base.tap,
                        extra = base.extra,
                        tail = base.tail,
                    )
                // Reached only when the branch above fails, so a non-Apps row never gains chips
                // here.
                row.key == "apps" && c.inviteWizard.canInvite(s) ->
                    DashBlock(
                        base.key,
                        base.icon,
                        base.title,
                        base.chips +
                            StatusChip(
                                "Invite user",
                                LpIcons.userPlus,
                                Lp.green,
                                target = ChipTarget.INVITE,
                                group = "Users",
                                hint = "Invite user",
                            ) +
                            StatusChip(
                                "Add device",
                                LpIcons.phone,
                                Lp.green,
                                target = ChipTarget.ADD_DEVICE,
                                group = "Devices",
                                hint = "Add device",
                            ),
                        open = base.open,
                        tap = base.tap,
                        extra = base.extra,
                        tail = base.tail,
                    )
                else -> base
            }
        }
    // Status blocks keep the order statusLines returns and always come after every tile.
    val lines = statusLines(c, s)
    // The Software line gets no block of its own; its chips join the Details tile.
    val software = lines.find { it.title == "Software" }
    // The filter compares by identity, so only the one line that find returned is dropped; any
    // later line also titled "Software" still gets a block.
    val statusBlocks =
        lines.filter { it !== software }.map { line ->
            DashBlock(
                key = line.title.lowercase(),
                icon = line.icon,
                title = line.title,
                chips = line.chips,
                summary = line.summary,
                why = line.why.takeIf { it != null && line.mark != StatusLine.Mark.NONE && line.mark != StatusLine.Mark.GOOD },
                mark = line.mark,
                open = { c.openSection(s, line.section) },
                tap = { chip ->
                    // A chip hopping to another server (a second device) selects it.
                    chip.toServer?.let { name -> { c.select(name) } }
                        ?: chip.target?.let { chipTarget -> { go(chipTarget) } }
                        // The uptime chip opens the uptime view.
                        ?: if (chip.toUptime) {
                            { c.health.showUptime(s) }
                        } else {
                            // The first non-null choice wins: server hop, then target, then
                            // uptime, then the chip's own section; with none of them, null.
                            chip.opens?.let { section -> { c.openSection(s, section) } }
                        }
                },
            )
        }
    // Software's chips follow the Details chips; a tap the Details tile does not handle
    // opens the chip's own section.
    return tiles.map { tile ->
        if (tile.key == "details" && software != null) {
            // The Details tile's tap is tried first; only when it yields null does the chip's own
            // section open.
            DashBlock(
                tile.key,
                tile.icon,
                tile.title,
                tile.chips + software.chips,
                tile.summary,
                tile.why,
                tile.mark,
                tile.open,
                tap = { chip -> tile.tap(chip) ?: chip.opens?.let { section -> { c.openSection(s, section) } } },
            )
        } else {
            // Other tiles, and the Details tile when no Software line exists, pass through
            // unchanged.
            tile
        }
    } + statusBlocks
}
