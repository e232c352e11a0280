/*
 * Draws two tappable card rows with Compose, one for a device and one for an open invite, both on
 * the shared foldBox surface. Each row is an 18dp status icon, a weighted text column and a
 * trailing icon. The caller passes now, so every relative time on screen is measured from the same
 * instant, and onTap decides what a tap does.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.health.People
import org.zalvotix.admin.model.DeviceNames
import org.zalvotix.admin.model.Server

// A tappable row for one device: icon, title, status line and a trailing arrow.
@Composable
internal fun FoldDevice(
    ctl: Controller,
    s: Server,
    d: DevRow,
    owner: String?,
    busy: Boolean,
    now: Long,
    onTap: () -> Unit,
) {
    // clickable comes after foldBox's clip, so the press ripple follows the rounded corners.
    // Padding comes last, so the padded area also takes taps.
    Row(
        Modifier.foldBox().clickable(
            role = Role.Button,
            onClick = onTap,
        ).padding(horizontal = 12.dp, vertical = 10.dp),
        Arrangement.Start, Alignment.CenterVertically,
    ) {
        // App installs and phone platforms get the phone icon; everything else is a monitor.
        val deviceIcon =
            if (d.app || d.platform == "android" || d.platform == "ios") LpIcons.phone
            else LpIcons.monitor
        // Green means connected and amber means not. The content description is null because the
        // title text beside the icon names the device.
        Icon(
            deviceIcon, null, Modifier.size(18.dp),
            tint = if (d.connected) Lp.green else Lp.amber,
        )
        Spacer(Modifier.width(10.dp))
        // weight(1f) gives the text column all the width left over, which keeps the arrow pinned
        // to the row's end.
        Column(Modifier.weight(1f), Arrangement.Top, Alignment.Start) {
            OneLine(deviceTitle(ctl, s, d, owner), MaterialTheme.typography.bodyMedium)
            // The owner goes only into the title through deviceTitle. The status line gets owner =
            // null, so the owner is not shown twice.
            Text(
                // While busy, show progress instead of the status line.
                if (busy) "Working…"
                else DeviceNames.rowLine(
                    d.note,
                    DeviceWords.line(
                        connected = d.connected,
                        lastSeenMs = d.lastSeenMs,
                        now = now,
                        owner = null,
                        app = d.app,
                    ),
                ),
                style = MaterialTheme.typography.bodySmall, color = Lp.faint, maxLines = 1,
            )
        }
        Icon(
            LpIcons.arrowRight, null, Modifier.size(16.dp), tint = Lp.faint,
        )
    }
}

// Full-width rounded card surface shared by the fold rows.
fun Modifier.foldBox() =
    this.fillMaxWidth()
        .clip(RoundedCornerShape(12.dp))
        .background(Look.palette.dim, RoundedCornerShape(12.dp))
        .border(1.dp, Lp.cardBorder, RoundedCornerShape(12.dp))

/**
 * An amber clock row for an invite nobody has opened yet. Accessibility services announce a tap on
 * it as "Resend or cancel".
 */
@Composable
internal fun FoldInvite(invite: People.OpenInvite, now: Long, onTap: () -> Unit) {
    Row(
        Modifier.foldBox().clickable(
            role = Role.Button,
            onClickLabel = "Resend or cancel",
            onClick = onTap,
        ).padding(horizontal = 12.dp, vertical = 10.dp),
        Arrangement.Start, Alignment.CenterVertically,
    ) {
        Icon(LpIcons.clock, null, Modifier.size(18.dp), tint = Lp.amber)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f), Arrangement.Top, Alignment.Start) {
            OneLine("Pending invite", MaterialTheme.typography.bodyMedium)
            // With no expiry, left is empty and the line reads just "Not opened yet". Otherwise
            // the "Waiting · " prefix is removed from leftText's result and " · " is added in
            // front. For example, "Waiting · 2 days" becomes "Not opened yet · 2 days".
            val left = invite.expiresAtMs?.let { People.leftText(it, now).removePrefix("Waiting · ") }
                ?.let { " · $it" } ?: ""
            Text(
                "Not opened yet$left",
                style = MaterialTheme.typography.bodySmall, color = Lp.faint, maxLines = 1,
            )
        }
        // Unlike the other icons, this one has a description, and it matches the click label.
        Icon(LpIcons.moreH, "Resend or cancel", Modifier.size(20.dp), tint = Lp.muted)
    }
}

/** A device row's title: "This phone" for the one whose key is held here, else its name, tidied. */
private fun deviceTitle(ctl: Controller, s: Server, d: DevRow, owner: String?): String =
    DeviceNames.title(
        raw = d.name, owner = owner, platform = d.platform,
        thisDevice = ctl.devices.heldHere(s, d.name) != null, hereKind = ctl.p.device.kind,
    )
