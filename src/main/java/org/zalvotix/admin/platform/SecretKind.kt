package org.zalvotix.admin.platform

/** Which kind of server secret is stored. */
enum class SecretKind { DISK_PASSWORD, ROOT_PASSWORD, SSH_KEY, COMPANY_KEY }
