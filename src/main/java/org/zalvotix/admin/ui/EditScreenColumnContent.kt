/*
 * Two composables draw the add and edit server page, with a null `server` meaning a new one is
 * being added. The caller owns every form value as a `MutableState`. These composables read those
 * states and write user edits straight back into them. The page overload lays out a header,
 * shortcuts shown only when adding, a card of icon, name and group, a folding Connection section,
 * and a save button pinned below the scrolling area. Saving hands all of the states to
 * `editScreenSave`, and the button is enabled only while the caller's `valid` flag is true.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.model.Server
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.MutableIntState
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.ProviderType

/*
 * Card content of the edit screen: icon, name and group.
 */
@Composable
internal fun ColumnScope.EditScreenColumnContent(
    colour: MutableState<String>,
    iconSheet: MutableState<Boolean>,
    icon: MutableState<String>,
    server: Server?,
    controller: Controller,
    nameBad: String?,
    renameBad: String?,
    name: MutableState<String>,
    group: MutableState<String>,
    sheet: MutableState<String>,
) {
    /*
      Icon and name: the coloured icon box opens the icon sheet, the name
      beside it, with warnings and the rename hint below it.
     */
    Row(
        modifier = Modifier,
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.Top
    ) {
        // Clipping to the 16dp rounded shape comes before the fill, so the colour stays inside the
        // corners. The clickable is added last, so the whole 56dp box responds and tapping it sets
        // `iconSheet` to true.
        Box(
            modifier = iconBoxFill(
                Modifier
                    .size(56.dp)
                    .clip(RoundedCornerShape(16.dp)),
                colourOf(colour.value),
                RoundedCornerShape(16.dp)
            )
                .clickable(
                    onClickLabel = "Icon and colour",
                    role = Role.Button,
                    onClick = { iconSheet.value = true }
                ),
            contentAlignment = Alignment.Center
        ) {
            // The tint comes from `chipInk` given the chosen colour and `Look.palette`, so the
            // glyph follows whatever colour the box is filled with.
            Icon(
                imageVector = iconOf(icon.value),
                contentDescription = "Icon and colour",
                modifier = Modifier.size(28.dp),
                tint = chipInk(colourOf(colour.value), Look.palette)
            )
        }
        Column(
            modifier = Modifier.weight(1.0f),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            /*
              A new server gets the name field with the dice; an existing
              one a plain name field.
             */
            if (server != null) {
                // For an existing server, each edit is cut to 40 characters by `take(40)`, so
                // pasting 45 characters keeps only the first 40.
                LpField(
                    label = "Name",
                    value = name.value,
                    onChange = { name.value = it.take(40) },
                    hint = "LibreBackup 1"
                )
            } else {
                // When adding, `NameWithDice` is given the controller and a null second argument,
                // and its edits get the same 40-character cap as the plain field.
                NameWithDice(
                    controller,
                    null,
                    value = name.value,
                    onChange = { name.value = it.take(40) }
                )
            }
            // `nameBad` takes precedence, so at most one warning line is shown even when both
            // messages are set.
            val warning = nameBad ?: renameBad
            if (warning != null) {
                NoteLine(warning, Lp.red, LpIcons.Warn)
            }
            // The rename hint shows only when the trimmed name differs from the stored one,
            // `renameBad` is null and the field isn't blank. Stored "Alpha" with "Alpha " typed
            // shows nothing, while "Beta" shows the hint. If `server.name` is null, any non-blank
            // name without a rename error shows it.
            if (server != null) {
                val trimmed: String = name.value.trim()
                val serverName: String? = server.name
                if (!((trimmed == serverName) || renameBad != null || name.value.isBlank())) {
                    Text(
                        "Saving also renames its hostname and SSH names.",
                        color = Lp.faint,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
            }
        }
    }
    VSpace(10)
    // A blank or whitespace-only group reads as "None". A tap writes "group" into `sheet`, the
    // same state the connection section is given.
    NavRow(
        icon = LpIcons.Folder,
        title = "Group",
        summary = group.value.ifBlank { "None" },
        onClick = { sheet.value = "group" },
        showDivider = true
    )
}

/** Page body of the add/edit server screen: scrolling form plus the save button. */
@Composable
internal fun ColumnScope.EditScreenColumnContent(
    server: Server?,
    controller: Controller,
    colour: MutableState<String>,
    iconSheet: MutableState<Boolean>,
    icon: MutableState<String>,
    nameBad: String?,
    renameBad: String?,
    name: MutableState<String>,
    group: MutableState<String>,
    sheet: MutableState<String>,
    useAlias: MutableState<Boolean>,
    alias: MutableState<String>,
    user: MutableState<String>,
    host: MutableState<String>,
    port: MutableState<String>,
    unlockMode: MutableIntState,
    uAlias: MutableState<String>,
    uHost: MutableState<String>,
    uPort: MutableState<String>,
    pType: MutableState<ProviderType>,
    wakeMac: MutableState<String>,
    webUrl: MutableState<String>,
    valid: Boolean,
    key: MutableState<String>,
    uUser: MutableState<String>,
    pAccount: MutableState<String>,
    pService: MutableState<String>,
    pArea: MutableState<String>,
    pConsole: MutableState<String>,
) {
    // Only adding gets a subtitle; editing passes null.
    val title = if (server == null) "Add a server" else "Edit ${server.name}"
    val subtitle = if (server == null) "Fill in what you know; everything but the name can wait" else null
    // The back action switches to `Screen.Home` without calling `editScreenSave`.
    Header(
        title, subtitle,
        { controller.screen = Screen.Home },
        server = server,
    )
    // `weight(1f)` makes the scrolling column take the height left over, which keeps the save
    // button's column at the bottom of the page.
    Column(
        modifier = Modifier
            .weight(1f)
            .verticalScroll(rememberPaneScroll())
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // These shortcuts appear only while adding a server.
        if (server == null) {
            NavCard(
                LpIcons.Plus, "Set up a new server",
                "Buy or pick one from a hosting company, encrypt it, install ZalvoTix",
                { controller.installer.open() },
            )
            // The OVH card appears only when `controller.ovh.connected` is true. Its click calls
            // `loadRemote` before switching to `Screen.ImportOvh`.
            if (controller.ovh.connected) {
                NavCard(
                    LpIcons.Download, "Import from OVH",
                    "Add servers from your OVH account",
                    {
                        controller.ovh.loadRemote()
                        controller.screen = Screen.ImportOvh
                    },
                )
            }
        }
        // This button is shown only when adding and when `controller.hosts` has entries.
        if (server == null && controller.hosts.isNotEmpty()) {
            PillButton(
                "Import from SSH config", LpIcons.Download,
                { controller.screen = Screen.ImportSsh },
                Modifier.fillMaxWidth(), PillStyle.TONAL,
            )
        }
        LpCard {
            // The ten arguments follow the parameter order of the first overload in this file.
            EditScreenColumnContent1(colour, iconSheet, icon, server, controller, nameBad, renameBad, name, group, sheet)
        }
        // `server == null` is the fourth argument, so whatever state it sets differs between
        // adding and editing.
        FoldLine(
            LpIcons.Gear, "Connection",
            "Set up by " + Brand.name + " · change only if you need to",
            server == null,
        ) {
            // `key`, `uUser`, `pAccount`, `pService`, `pArea` and `pConsole` are not passed here;
            // this page hands them only to the save call.
            EditScreenColumnContent2(
                useAlias, alias, user, host, port, sheet, unlockMode, uAlias, uHost, uPort,
                pType, wakeMac, webUrl,
            )
        }
    }
    // This column sits outside the scrolling one, so the button stays in view however long the
    // form is.
    Column(modifier = Modifier.fillMaxWidth().padding(16.dp)) {
        PrimaryButton(
            if (server == null) "Add server" else "Save", LpIcons.Check,
            {
                // The names differ from the parameters: `useAlias` goes in as `alias`, `alias` as
                // `alIp`, `webUrl` as `wUrl` and `wakeMac` as `wMac`.
                editScreenSave(
                    server = server,
                    ctrl = controller, name = name, icon = icon, colour = colour,
                    group = group, alias = useAlias, alIp = alias, h = host, u = user,
                    p = port, key = key, mode = unlockMode, uAlias = uAlias, uHost = uHost,
                    uPort = uPort, uUser = uUser, pType = pType, pAccount = pAccount,
                    pService = pService, pArea = pArea, pConsole = pConsole,
                    wUrl = webUrl, wMac = wakeMac,
                )
            },
            enabled = valid,
        )
    }
}
