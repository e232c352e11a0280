/*
 * Renders a consent prompt that asks whether an app may use a product. AllowAppSheet draws a
 * dimmed full-screen backdrop, anchors a width-capped card to the bottom, and places AllowAppBody
 * and two buttons in a height-capped scrolling column. AllowAppBody draws the icon row, the
 * capability text and a shortened key fingerprint. The only state kept here is the scroll
 * position; the user's choice leaves only through the onAllow and onNotNow callbacks.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp

import org.zalvotix.admin.vpn.Candidate
import org.zalvotix.admin.vpn.EditionAccess

/** The "allow an app to use [product]?" prompt body — icon, name/detail, can line, and the short
 * key fingerprint. */
@Composable
fun AllowAppBody(
    who: Candidate, product: String, can: String,
    icon: ImageBitmap?,
    fingerprintLabel: String = "Signature",
) {
    Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // A null icon falls back to a shield badge of the same 40dp size, so the row keeps its
            // layout either way.
            if (icon != null) {
                Image(
                    icon,
                    contentDescription = null,
                    modifier = Modifier
                        .size(40.dp)
                        .clip(CircleShape),
                )
            } else {
                IconBadge(LpIcons.shield, Lp.cyan, 40.dp)
            }
            Spacer(Modifier.width(12.dp))
            // weight(1f) gives the text column whatever width is left after the 40dp icon and the
            // 12dp spacer.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    "Allow ${who.name} to use $product?",
                    color = Lp.strong,
                    style = MaterialTheme.typography.titleMedium,
                )
                OneLine(who.detail, MaterialTheme.typography.bodySmall, Lp.faint)
            }
        }
        Text(can, color = Lp.ink, style = MaterialTheme.typography.bodyMedium)
        // Only the shortened fingerprint from EditionAccess is shown, never the full value; the
        // label defaults to "Signature".
        Text(
            "$fingerprintLabel ${EditionAccess.shortFingerprint(who.fingerprint)}",
            color = Lp.faint,
            style = MaterialTheme.typography.labelSmall,
        )
    }
}

/**
 * The "allow an app to use [product]?" prompt — a bottom sheet over a dimmed backdrop showing the
 * app's icon, name, what it can do, and its key fingerprint, with Allow / Not now buttons.
 */
@Composable
fun AllowAppSheet(
    who: Candidate, product: String, can: String,
    icon: ImageBitmap?,
    onAllow: () -> Unit, onNotNow: () -> Unit,
) {
    // Color(0x99000000) is black at alpha 0x99 (153/255, about 60%). The backdrop has no click
    // handler, so tapping it does not dismiss the sheet.
    Box(
        modifier = Modifier.fillMaxSize().background(Color(0x99000000)),
        contentAlignment = Alignment.BottomCenter,
    ) {
        // widthIn(max = 560.dp) comes before fillMaxWidth, so the card fills narrow screens but
        // stops at 560dp on wide ones. navigationBarsPadding keeps it above the system bar, and
        // the 16dp padding then adds a margin.
        Column(
            modifier = Modifier
                .widthIn(max = 560.dp)
                .fillMaxWidth()
                .navigationBarsPadding()
                .padding(16.dp),
        ) {
            LpCard {
                Column(
                    modifier = Modifier
                        .heightIn(max = 520.dp)         // capped height; scrolls when the content is taller
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // No label is passed here, so the body shows the default fingerprint label.
                    AllowAppBody(who, product, can, icon)
                    // Each button only calls the caller's callback. The sheet never hides itself,
                    // so the caller must stop composing it after either choice.
                    ButtonRow(
                        listOf(
                            Btn("Allow", LpIcons.check, PillStyle.POSITIVE, true, onAllow),
                            Btn("Not now", LpIcons.x, PillStyle.OUTLINED, true, onNotNow),
                        ),
                    )
                }
            }
        }
    }
}
