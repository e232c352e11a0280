package org.zalvotix.admin.app

// Revokes the credential at OVH, if there is an api to reach it through.
internal suspend fun disconnectCredential(hub: OvhHub) {
    // With a null api this does nothing and raises no error.
    hub.api()?.deleteCredential()
}
