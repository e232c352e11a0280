/*
 * Renders one step of a connect flow: three codes (application key, secret, consumer key) arrive
 * either from a clipboard paste or from hand-typed fields. Each code is checked against the
 * OvhCodes validators. The three texts and the typing toggle are MutableState owned by the caller,
 * so pasting, typing and the read-only rows all share one set of values, and every write
 * recomposes the step. The OvhState given decides the tail: CONNECTED shows only a note, READY
 * offers the approve button, and WAITING offers reopen and cancel. Actions go to OvhHub, and
 * pasteCodes reports partial results through hub.message.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import org.zalvotix.admin.app.OvhCodes
import org.zalvotix.admin.app.OvhHub
import org.zalvotix.admin.app.OvhState
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.material3.MaterialTheme

/** The codes to paste, typed in by hand, and the connect button once it is ready. */
internal class OvhConnectStepContent(
    private val state: OvhState,
    private val hub: OvhHub,
    private val clip: ClipboardManager,
    private val ak: MutableState<String>,
    private val secret: MutableState<String>,
    private val ck: MutableState<String>,
    private val typing: MutableState<Boolean>,
) {
    /**
     * Emits its children in order. When the step is connected it returns right after the note, so
     * no entry controls appear.
     */
    @Composable
    operator fun invoke(scope: ColumnScope) {
        // Valid only. A blank or malformed box is none at all, never "almost".
        val codes =
            remember(ak.value, secret.value, ck.value) {
                // Recomputed only when one of the three texts changes. Each slot is null unless
                // its validator accepts the raw text, so a rejected value counts the same as an
                // empty one.
                OvhCodes.OvhKeyTriple(
                    ak.value.takeIf(OvhCodes::keyOk),
                    secret.value.takeIf(OvhCodes::secretOk),
                    ck.value.takeIf(OvhCodes::consumerOk),
                )
            }

        if (state == OvhState.CONNECTED) {
            // When hub.connectedAs is null, a generic phrase stands in for the account name.
            NoteLine("Connected as ${hub.connectedAs ?: "your OVH account"}.", Lp.green, LpIcons.checkCircle)
            return
        }

        // One tap reads the codes out of the clipboard into the three boxes.
        PillButton(
            text = if (hub.busy) "Asking OVH…" else "Paste",
            leading = LpIcons.copy,
            style = PillStyle.PRIMARY,
            busy = hub.busy,
            onClick = { pasteCodes(clip, hub, ak, secret, ck) },
            modifier = Modifier.fillMaxWidth(),
        )
        VSpace(10)

        // Each row shows the raw text even when it fails validation. The ok flag only decides
        // whether the tick appears.
        listOf(
            Triple("Application key", codes.key != null, ak.value),
            Triple("Application secret", codes.secret != null, secret.value),
            Triple("Consumer key", codes.consumer != null, ck.value),
        ).forEach { (label, ok, value) ->
            EntryBox { OvhStepEntry(ok = ok, label = label, value = value) }
        }
        VSpace(8)

        GuideNote("Handed straight to LibreVault, then OVH is asked who you are. Nothing else to press.", LpIcons.lock)

        VSpace(8)
        // The whole row acts as the toggle. Clip comes before clickable so the press ripple keeps
        // the rounded corners, and padding comes after it so the padded area is also tappable.
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .clickable { typing.value = !typing.value }
                    .padding(vertical = 6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text("Type them in", modifier = Modifier.weight(1f), color = Lp.cyan, fontSize = 13.sp)
            Icon(
                if (typing.value) LpIcons.chevronUp else LpIcons.chevronDown,
                null,
                Modifier.size(18.dp),
                Lp.cyan,
            )
        }
        // These fields write into the same states that Paste fills, so a partial paste can be
        // finished by hand and the rows above update with each keystroke.
        if (typing.value) {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                LpField(
                    label = "Application key",
                    value = ak.value,
                    onChange = { ak.value = it },
                    hint = "16 letters and numbers",
                    mono = true,
                )
                // hint returns text only when there is something to warn about, and null shows
                // nothing. The number passed matches the length named in the field's hint.
                OvhCodes.hint(ak.value, 16, "The application key")?.let { Text(it, color = Lp.amber, fontSize = 12.sp) }
                LpField(
                    label = "Application secret",
                    value = secret.value,
                    onChange = { secret.value = it },
                    hint = "32 letters and numbers",
                    mono = true,
                )
                OvhCodes.hint(secret.value, 32, "The application secret")?.let { Text(it, color = Lp.amber, fontSize = 12.sp) }
                LpField(
                    label = "Consumer key",
                    value = ck.value,
                    onChange = { ck.value = it },
                    hint = "32 letters and numbers",
                    mono = true,
                )
                OvhCodes.hint(ck.value, 32, "The consumer key")?.let { Text(it, color = Lp.amber, fontSize = 12.sp) }
            }
        }

        // In any other state this block is skipped and the step ends after the entry area.
        if (state == OvhState.READY || state == OvhState.WAITING) {
            VSpace(10)
            // While waiting, the user can reopen the approval page or cancel, but cannot start
            // another connect.
            if (state == OvhState.WAITING) {
                NoteLine(
                    "Waiting for your approval at OVH. This page moves on by itself.",
                    Lp.cyan,
                    LpIcons.clock,
                )
                VSpace(8)
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                    PillButton(
                        text = "Open it again",
                        leading = LpIcons.external,
                        style = PillStyle.PRIMARY,
                        onClick = { hub.reopenValidation() },
                        modifier = Modifier.weight(1f),
                    )
                    PillButton(
                        text = "Cancel",
                        leading = LpIcons.x,
                        style = PillStyle.TONAL,
                        onClick = { hub.cancelConnect() },
                        modifier = Modifier.weight(1f),
                    )
                }
            } else {
                // While hub.busy is set, the button shows busyText in place of its label.
                PillButton(
                    text = "Approve the saved codes at OVH",
                    leading = LpIcons.external,
                    style = PillStyle.TONAL,
                    busy = hub.busy,
                    onClick = { hub.connect() },
                    modifier = Modifier.fillMaxWidth(),
                    busyText = "Asking OVH…",
                )
            }
        }
    }

    /**
     * Reads the clipboard, fills whichever boxes it can, and says so plainly
     * when not all three were there.
     */
    private fun pasteCodes(
        clip: ClipboardManager,
        hub: OvhHub,
        ak: MutableState<String>,
        secret: MutableState<String>,
        ck: MutableState<String>,
    ) {
        // An empty clipboard becomes an empty string, so parseAll always receives text and reports
        // nothing found.
        val triple = OvhCodes.parseAll(currentText(clip).orEmpty())
        // Only the codes that were found overwrite their boxes. A code missing from the paste
        // leaves whatever the user already typed in that box.
        triple.key?.let { ak.value = it }
        triple.secret?.let { secret.value = it }
        triple.consumer?.let { ck.value = it }
        // A complete paste clears any earlier message. Otherwise the message tells "none found"
        // apart from a partial find; for example, found = 2 yields "Found 2 of the 3 codes…".
        hub.message =
            if (triple.complete) {
                ""
            } else if (triple.found == 0) {
                "No OVH codes were found in what you copied. Copy all three codes from " +
                    "OVH's page and press Paste again."
            } else {
                "Found ${triple.found} of the 3 codes. Copy the whole page's codes, " + "or type the rest in."
            }
    }
}

/** One pasted code: its [label], the text as pasted, and a tick once it looks right. */
@Composable
private fun OvhStepEntry(ok: Boolean, label: String, value: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Column(Modifier.weight(1f)) {
            Text(label, color = Lp.faint, style = MaterialTheme.typography.bodySmall)
            // A blank value shows the placeholder in the faint colour. Long codes stay on one line
            // and are cut off with an ellipsis.
            Text(value.ifBlank { "Not pasted yet" }, color = if (value.isBlank()) Lp.faint else Lp.ink,
                fontFamily = FontFamily.Monospace, style = MaterialTheme.typography.bodySmall, maxLines = 1,
                overflow = TextOverflow.Ellipsis)
        }
        // The tick carries a content description, so it can be announced to screen readers.
        // Nothing is drawn when the code is not valid.
        if (ok) Icon(LpIcons.checkCircle, "Looks right", Modifier.size(18.dp), tint = Lp.green)
    }
}

/** A quiet note under the guide. */
@Composable
private fun GuideNote(text: String, icon: ImageVector) {
    // Always uses the muted colour, so guide notes look quieter than the coloured status notes.
    NoteLine(text, Lp.muted, icon)
}

/** The text on [clip], or null when there is none. */
private fun currentText(clip: ClipboardManager): String? = clip.currentText()
