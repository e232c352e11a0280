/*
 * Lays out one key's row in the register: a badge, a title over a line of facts, a status tag and
 * an arrow. The unknown flag switches the badge, title, colour and tag between a warning look and
 * an owned look.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.bank.KeyFacts
import org.zalvotix.admin.bank.KeyRecord
import org.zalvotix.admin.brand.Brand
import org.zalvotix.admin.model.Server
import org.zalvotix.admin.model.plural

// Content of one key's entry in KeyRegisterCard: badge, name, details, tag and arrow.
class KeyRegisterEntry(
    private val record: KeyRecord,
    private val meFp: String,
    private val controller: Controller,
    private val unknown: Boolean,
    private val where: List<Server>,
) {
    @Composable
    operator fun invoke(entryBox: ColumnScope) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The key whose fingerprint equals meFp gets a phone icon on Android or a monitor
            // otherwise. This test runs before the unknown check, but the badge colour still
            // follows unknown.
            IconBadge(if (record.fp == meFp) { if (controller.p.device.kind == "android") LpIcons.phone else LpIcons.monitor } else if (unknown) LpIcons.help else LpIcons.key, if (unknown) Lp.amber else Lp.cyan, 40.dp)
            Spacer(modifier = Modifier.width(12.dp))
            // Weight 1 gives the text column the leftover width, which keeps the tag and arrow at
            // the right edge.
            Column(Modifier.weight(1f)) {
                Text(if (unknown) "A key ${Brand.name} didn't add" else keyRegisterCardNameOf(meFp, controller, record), maxLines = 2, style = MaterialTheme.typography.bodyLarge.copy(fontWeight = FontWeight.SemiBold))
                // Unknown keys start with their quoted comment before the type name. If the
                // comment is blank, the first 16 fingerprint characters are used instead.
                val rBase = (if (unknown) "\"" + record.comment.ifBlank { record.fp.take(16) } + "\" · " else "") + KeyFacts.typeName(record.type, record.bits)
                // Lists the servers' names when where has any entries, otherwise a pluralised
                // count of the record's places.
                val rTail = if (where.isNotEmpty()) " · on " + where.joinToString(", ") { it.name } else " · ${record.places.size.plural("place")}"
                Text(rBase + rTail + if (record.purpose.isNotBlank()) " · " + record.purpose else "", color = Lp.faint, maxLines = 2, style = MaterialTheme.typography.bodySmall)
            }
            Spacer(modifier = Modifier.width(8.dp))
            Tag(if (unknown) "Check" else "Yours", if (unknown) Lp.amber else Lp.green)
            Spacer(modifier = Modifier.width(6.dp))
            Icon(LpIcons.arrowRight, null, Modifier.size(18.dp), tint = Lp.faint)
        }
    }

}
