package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import org.zalvotix.admin.bank.KeyFacts
import org.zalvotix.admin.bank.PubKey
import org.zalvotix.admin.brand.Brand

/** What appears inside one key row: its name (marked when the key is protected), then a
 *  quiet line of key type + a short fingerprint. */
internal fun KeyLabelContent(
    k: PubKey,
    protected: Set<String>,
): @Composable ColumnScope.() -> Unit = {
        // A key whose comment is blank gets a stand-in name.
        val name = k.comment.ifBlank { "A key without a name" }
        // A protected key gets the brand name added after a dot; any other key shows its bare
        // name.
        OneLine(name + (if (k.fp in protected) " · ${Brand.name}" else ""), MaterialTheme.typography.bodyMedium)
        // Example: "SHA256:abcdefghijklmnopqrst" shows as "abcdefghijklmnop…". The ellipsis is
        // added even when fewer than 16 characters remain.
        OneLine(
            KeyFacts.typeName(k.type, k.bits) + " · " + k.fp.removePrefix("SHA256:").take(16) + "…",
            MaterialTheme.typography.bodySmall, color = Lp.faint,
        )
}
