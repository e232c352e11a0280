/*
 * Holds one row of the key list: the key's fingerprint, how the row is shown and what is marked on
 * it. role defaults to OWN and the optional fields default to null; editable follows from role
 * alone.
 */
package org.zalvotix.admin.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import org.zalvotix.admin.bank.KeyRecord
import org.zalvotix.admin.bank.KeyRole

internal class KeyLine(
    val fp: String,
    val icon: ImageVector,
    val name: String,
    val you: Boolean,
    val line: String,
    val replace: Boolean,
    val remove: Boolean,
    val unknown: Boolean,
    val role: KeyRole = KeyRole.OWN,
    val tag: Pair<String, Color>? = null,
    val rec: KeyRecord? = null,
    val device: String? = null,
    val belongs: String? = null,
    val purpose: String? = null,
    val held: String? = null,
    val rawLabel: String? = null,
) {
    /** Whether the row takes input: only `YOURS` and `OWN` keys do. */
    val editable: Boolean get() = role == KeyRole.YOURS || role == KeyRole.OWN

    /**
     * Copies every field except line, passed by position in constructor order.
     */
    fun withLine(text: String) = KeyLine(fp, icon, name, you, text,
        replace, remove, unknown, role, tag, rec, device, belongs, purpose, held, rawLabel)
}
