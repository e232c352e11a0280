/*
 * Draws an 18 dp cyan copy icon for one SSH name; because it implements a composable function
 * type, an instance can be passed straight in as slot content.
 */
package org.zalvotix.admin.ui

import androidx.compose.foundation.layout.size
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import org.zalvotix.admin.model.SshName

// Icon for copying the ssh command of this name.
//=============================================================================
private class CopyIconContent(
    val name: SshName
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        // Screen readers announce "Copy ssh " followed by the name, so each row's icon can be told
        // apart.
        Icon(LpIcons.copy, "Copy ssh ${name.name}",
            Modifier.size(18.dp), tint = Lp.cyan)
    }
}
