package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import org.zalvotix.admin.app.SshFacts

/** Port and open-rule chips on the SSH page. */
@Composable
internal fun SshVpnMetaChips(f: SshFacts) {
    MetaChip("Port ${f.port}")
    // Exactly one rule reads singular; zero and more take the plural.
    MetaChip("${f.publicRules.size} open rule${if (f.publicRules.size == 1) "" else "s"}")
}
