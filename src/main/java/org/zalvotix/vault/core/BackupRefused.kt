package org.zalvotix.vault.core

import java.io.IOException

/** Thrown when LibreBackup does not accept this device's login. */
class BackupRefused : IOException("LibreBackup did not accept this device's login.")
