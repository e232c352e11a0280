/*
 * Draws an 18 dp muted trash icon for one SSH name; because it implements a composable function
 * type, an instance can be passed straight in as slot content.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.model.SshName

// Icon for removing this name.
//=============================================================================
private class RemoveIconContent(
    val name: SshName
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // It uses the muted tint rather than the copy icon's cyan, and its description names the
        // entry that would be removed.
        Icon(LpIcons.trash, "Remove ${name.name}",
            Modifier.size(18.dp), tint = Lp.muted)
    }
}
