/*
 * Draws the profile header card as a Compose extension on ColumnScope, so it runs inside a
 * caller's column. Its top row shows a circular initials badge next to the name and a role and
 * sign-in summary. Beneath that, a spaced column adds PageRow entries one by one, each depending
 * on the pairing flags, the notice count, the server's single sign-on tiles and the device list.
 * Tapping a row either moves through Controller, by assigning a screen or calling go, or sets one
 * of three caller-owned MutableState flags (changing, savingLogin, places) to true. What those
 * flags open is left to the caller.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.Screen
import org.zalvotix.admin.model.Paired
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.plural
import org.zalvotix.admin.oneapp.DeviceRow

/**
 * The personal header card: avatar badge, name and role/sign-in summary,
 * followed by the member's own rows.
 *
 * The name heading carries `heading()`: it is the screen's title.
 */
internal class ProfileCardContent(
    private val name: String,
    private val controller: Controller,
    private val server: Server,
    private val paired: Paired,
    private val devices: List<DeviceRow>?,
    private val showNotices: Boolean,
    private val notices: Int?,
    private val changing: MutableState<Boolean>,
    private val savingLogin: MutableState<Boolean>,
    private val places: MutableState<Boolean>,
) {
    /**
     * The receiver only restricts where this can be called: the row and the rows column are its
     * two children and stack inside the caller's column.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(
                contentAlignment = Alignment.Center,
                modifier = Modifier.size(40.dp).iconBoxFill(Lp.cyan, CircleShape),
            ) {
                Text(
                    AccountWords.initials(name),
                    fontSize = 15.sp,
                    color = Lp.strong,
                    fontWeight = FontWeight.ExtraBold,
                )
            }
            Spacer(Modifier.width(12.dp))
            // Weight 1f lets the text column take whatever width remains after the 40dp badge and
            // the 12dp gap.
            Column(Modifier.weight(1f)) {
                Text(
                    name,
                    style = MaterialTheme.typography.titleMedium,
                    modifier = Modifier.semantics { heading() },
                )
                // listOfNotNull drops any part that comes back null, so the middle dot appears
                // only when both role and sign-in words exist. devices?.size passes null when
                // there is no device list.
                Text(
                    listOfNotNull(
                        AccountWords.role(controller.pair.roleOf(server, paired.person, paired.role)),
                        AccountWords.signedIn(devices?.size),
                    ).joinToString(" \u00B7 "),
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
        Column(
            Modifier.padding(top = Spacing.headerGap),
            verticalArrangement = Arrangement.spacedBy(Spacing.rowGap),
        ) {
            // The notice box, only where it is to be shown.
            if (showNotices) {
                // A null notice count is treated as 0, so the tile is orange only for a known
                // positive count, such as 3. Both null and 0 give blue.
                PageRow(
                    icon = LpIcons.bell,
                    title = "Notifications",
                    caption = MemberWords.notices(notices),
                    tone = if ((notices ?: 0) > 0) TileTone.ORANGE else TileTone.BLUE,
                ) {
                    // Load before switching to the notices screen.
                    controller.notices.load(server)
                    controller.screen = Screen.Notices
                }
            }
            // The two branches exclude each other, so exactly one password row always appears.
            // Choosing a password navigates away, while changing one only sets the changing flag.
            if (paired.needsPassword) {
                // No password yet: choose one rather than change it.
                PageRow(
                    icon = LpIcons.key,
                    title = "Choose your password",
                    caption = "You don't have one yet",
                    tone = TileTone.AMBER,
                ) {
                    controller.go(Screen.ChoosePassword(server.id))
                }
            } else {
                PageRow(
                    icon = LpIcons.key,
                    title = "Password",
                    caption = "Change the password you sign in with",
                ) { changing.value = true }
            }
            // The pending vault step, where there is a login to keep.
            if (paired.vaultLoginPending && !paired.needsPassword) {
                // This row stays hidden while needsPassword is true, even when a vault login is
                // pending, so it cannot show beside the choose-password row.
                PageRow(
                    icon = LpIcons.lock,
                    title = "Save in LibreVault",
                    caption = "Keep your ${server.name} sign-in in your vault",
                    tone = TileTone.AMBER,
                ) { savingLogin.value = true }
            }
            // Counts the apps signed in through single sign-on.
            val apps = controller.pair.tiles[server.id]?.count { it.signin == "sso" }
            // apps is null when the server id has no tiles entry, and that case and a zero count
            // both hide the row. For example, 1 gives "One login for 1 app" and 4 gives "One login
            // for 4 apps".
            if (apps != null && apps > 0) {
                // No click handler is passed, so this row only reports the count.
                PageRow(
                    icon = LpIcons.link,
                    title = "App logins",
                    caption = if (apps == 1) "One login for 1 app" else "One login for $apps apps",
                    tone = TileTone.GREEN,
                )
            }
            // Only a null list hides the row. An empty list still shows it, with the caption built
            // by plural(0, "device").
            if (devices != null) {
                PageRow(
                    icon = LpIcons.monitor,
                    title = "Where you're signed in",
                    caption = plural(devices.size, "device"),
                ) { places.value = true }
            }
        }
    }
}
