/*
 * Builds the trailing action buttons of a server screen's header row as a composable lambda over
 * RowScope. Which controls appear depends on three inputs: usable, narrow and view.selecting. On
 * narrow screens, selecting entries and refreshing move into the options sheet. Every action
 * either calls VaultModel for navigation, selection or refresh, or writes one of the caller's
 * MutableState holders, which the caller reads to start a search, show the device list or open
 * dialogs.
 */
package org.zalvotix.vault.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.ui.LpIcons
import org.zalvotix.admin.ui.MenuItem
import org.zalvotix.admin.ui.OptionsSheet
import org.zalvotix.admin.ui.PillButton
import org.zalvotix.admin.ui.PillStyle
import org.zalvotix.vault.core.CopyEndpoint
import org.zalvotix.vault.core.Kind

/**
 * Implements the composable function type, so an instance can be passed wherever RowScope content
 * is expected. All state holders belong to the caller and are only written here.
 */
internal class ServerScreenRowContent(
    private val usable: Boolean,
    private val view: ServerView,
    private val model: VaultModel,
    private val narrow: Boolean,
    private val searchAsk: MutableState<Int>,
    private val showDevices: MutableState<Boolean>,
    private val kept: CopyEndpoint?,
    private val menu: MutableState<Boolean>,
    private val wipe: MutableState<Boolean>,
    private val confirmStop: MutableState<Boolean>,
) : @Composable (RowScope) -> Unit {
    @Composable
    override fun invoke(rowScope: RowScope) {
        with(rowScope) {
            // On narrow screens most actions move into the "…" menu below.
            if (usable) {
                // In selection mode the primary Done pill replaces the select button at any width,
                // so selection can always be ended from the header.
                if (view.selecting) {
                    PillButton(
                        "Done", LpIcons.check, { model.endSelect(view) }, Modifier, PillStyle.PRIMARY,
                        compact = true
                    )
                } else if (!narrow) {
                    HeaderIconButton(LpIcons.edit, "Select entries") { model.startSelect(view) }
                }
                // Adds a spacer only when one of the two buttons above was drawn. For example,
                // when usable, narrow and not selecting, nothing is drawn and no spacer is added.
                if (view.selecting || !narrow) Spacer(Modifier.width(8.dp))
            }
            // Unlike the other actions, refresh does not depend on usable, so a vault that is not
            // usable can still be refreshed.
            if (!view.selecting && !narrow) {
                HeaderIconButton(LpIcons.refresh, "Refresh this server", busy = model.refreshing) {
                    model.refreshServers(view)
                }
                Spacer(Modifier.width(8.dp))
            }
            if (usable && !view.selecting) {
                if (view.items.isNotEmpty()) {
                    // searchAsk works as a counter, not a flag. Each tap raises it by one, so a
                    // reader keyed on its value sees a change even when the user taps twice in a
                    // row.
                    HeaderIconButton(LpIcons.search, "Search this vault") { searchAsk.value++ }
                    Spacer(Modifier.width(8.dp))
                }
                // Opens the item editor for this connection with null as its second argument and
                // Kind.LOGIN.
                val startEmpty = { model.go(Screen.EditItem(view.conn.id, null, Kind.LOGIN)) }
                HeaderIconButton(LpIcons.plus, "Add an item", onClick = startEmpty)
                Spacer(Modifier.width(8.dp))
            }
            Box {
                // On narrow screens the refresh button is hidden, so the more button shows the
                // busy state while a refresh runs.
                HeaderIconButton(
                    LpIcons.moreH, "More for this server",
                    busy = narrow && model.refreshing
                ) { menu.value = true }
                // The sheet stays open while menu is true, and the trailing dismiss lambda sets it
                // back to false.
                if (menu.value) {
                    // Each entry that does not apply yields null, and listOfNotNull drops it,
                    // keeping the rest in order. For example, a wide, usable, non-selecting view
                    // of a separate connection with no kept copy shows Change password, Folders,
                    // Sharing, Devices and Delete everything.
                    OptionsSheet(
                        view.name, "Your vault",
                        listOfNotNull(
                            if (narrow && usable && !view.selecting && view.items.isNotEmpty()) {
                                // The wide select button appears even when the vault is empty, but
                                // this narrow entry needs at least one item.
                                MenuItem(
                                    LpIcons.edit, "Select entries",
                                    "Pick several to move or delete"
                                ) { model.startSelect(view) }
                            } else null,
                            if (narrow && !view.selecting) MenuItem(
                                LpIcons.refresh, "Refresh",
                                "Fetch the latest from the server"
                            ) { model.refreshServers(view) } else null,
                            MenuItem(
                                LpIcons.key,
                                "Change password",
                                "Change the password of this vault",
                            ) { model.go(Screen.ChangeServer(view.conn.id)) },
                            if (!view.conn.separate) MenuItem(
                                LpIcons.shield, "Keep it separate",
                                "Give this vault its own password"
                            ) { model.keepSeparate(view) } else null,
                            if (usable) MenuItem(
                                LpIcons.folder,
                                "Folders",
                                "Make, rename and delete folders",
                            ) {
                                // Clears the model's notice before leaving for the Folders screen.
                                model.notice = null
                                model.go(Screen.Folders(view.conn.id))
                            } else null,
                            if (usable) MenuItem(
                                LpIcons.users,
                                "Sharing",
                                "Share some passwords with people on ${view.name}",
                            ) { model.go(SharingScreen(view.conn.id)) } else null,
                            // The title toggles with the current state of the device list.
                            if (usable) MenuItem(
                                LpIcons.phone,
                                if (showDevices.value) "Hide devices with access" else "Devices with access",
                                "Which devices can open this vault",
                            ) { showDevices.value = !showDevices.value } else null,
                            if (usable) MenuItem(
                                LpIcons.trash,
                                "Delete everything",
                                "Empty this vault, for example to import another",
                                danger = true,
                            ) { wipe.value = true } else null,
                            // Only offered when a backup copy is kept and this view is not the copy itself.
                            if (kept != null && view.viaCopy == null) MenuItem(
                                LpIcons.trash,
                                "Stop keeping a backup copy…",
                                "Delete the backup copy on ${model.backupLabel}",
                                danger = true,
                                enabled = !view.copyBusy,
                            ) { confirmStop.value = true } else null,
                        )
                    ) { menu.value = false }
                }
            }
        }
    }
}
