package org.zalvotix.admin.app

import org.zalvotix.admin.ovh.CredentialInfo

/** Ask OVH about the credential we hold, or null when there is no API client. */
suspend fun currentCredential(hub: OvhHub): CredentialInfo? = hub.api()?.currentCredential()
