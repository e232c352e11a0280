package org.zalvotix.admin.ui

import org.zalvotix.admin.app.Controller
import org.zalvotix.admin.app.PeopleHub
import org.zalvotix.admin.health.People
import org.zalvotix.admin.model.Server

/** Resends an open invite through the invite wizard. */
internal suspend fun Controller.resendInvite(server: Server, invite: People.OpenInvite) {
    inviteWizard.resend(server, invite)
}

/** Cancels an open invite and shows the hub's message, if it returns one. */
internal suspend fun cancelInviteAndSay(hub: PeopleHub, server: Server, invite: People.OpenInvite, c: Controller) {
    // A null result from cancelInvite ends here without calling say.
    hub.cancelInvite(server, invite.id)?.let { c.say(it, true) }
}
