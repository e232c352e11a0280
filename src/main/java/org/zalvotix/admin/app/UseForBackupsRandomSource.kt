package org.zalvotix.admin.app

import org.zalvotix.admin.platform.Crypto

/**
 * The random byte source used when generating the backup subaccount's password.
 */
internal fun useForBackupsRandomSource(crypto: Crypto): (Int) -> ByteArray = crypto::randomBytes
