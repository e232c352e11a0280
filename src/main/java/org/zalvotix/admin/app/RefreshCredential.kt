package org.zalvotix.admin.app

import org.zalvotix.admin.ovh.CredentialInfo
import org.zalvotix.admin.ovh.OvhApi

/** Ask OVH for the credential this client currently holds. */
suspend fun refreshCredential(client: OvhApi): CredentialInfo = client.currentCredential()
