/*
 * Shows an info button explaining how adding a person works, with the server's name joined into
 * the body text each time it is invoked.
 */
package org.zalvotix.admin.ui

import androidx.compose.runtime.Composable
import org.zalvotix.admin.model.Server

internal class PeopleUiAddPersonCardInfo(private val server: Server) {

    @Composable
    operator fun invoke() {
        val str = "Add a person"
        val str2 = "A person is one sign-in for every app on " + server.name + ". A password is made for them and shown once. Give them every app or none yet, then invite their phone from their card."
        InfoButton(str, str2)
    }
}
