package org.zalvotix.admin.bank

/** How a key on a server relates to the credential we hold for that world. */
enum class KeyRole { OWN, YOURS, NOT_NEEDED, UNKNOWN }
