package org.zalvotix.admin.platform

/** Resultado do "1º Keyring". */
enum class FirstKeyring { DONE, HAS_KEYRING, NOT_HERE, TOO_OLD, FAILED }
