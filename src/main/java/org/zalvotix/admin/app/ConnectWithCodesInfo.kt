package org.zalvotix.admin.app

import org.zalvotix.admin.ovh.CredentialInfo
import org.zalvotix.admin.ovh.OvhApi

// Reads the credential the client is using.
internal suspend fun connectWithCodesInfo(client: OvhApi): CredentialInfo =
    client.currentCredential()
