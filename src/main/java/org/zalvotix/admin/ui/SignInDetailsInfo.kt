/*
 * Object holding one composable lambda: an info button whose text names a server command.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable

internal object SignInDetailsInfo {
    val lambda: @Composable () -> Unit = {
        InfoButton("Sign-in details", "Its sign-in details are not shown here. On the server, run: sudo -u zalvotix zalvotix webui login show")
    }
}
