/*
 * Draws an 18 dp muted edit icon for one SSH name; because it implements a composable function
 * type, an instance can be passed straight in as slot content.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.model.SshName

// Icon for renaming this name.
//=============================================================================
private class RenameIconContent(
    val name: SshName
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // The description is "Rename " followed by the name, so screen readers can tell one row's
        // icon from another.
        Icon(LpIcons.edit, "Rename ${name.name}",
            Modifier.size(18.dp), tint = Lp.muted)
    }
}
