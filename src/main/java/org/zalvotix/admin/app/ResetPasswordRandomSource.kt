package org.zalvotix.admin.app

import org.zalvotix.admin.platform.Crypto

/**
 * The random byte source used when generating a new subaccount password.
 */
internal fun resetPasswordRandomSource(crypto: Crypto): (Int) -> ByteArray = crypto::randomBytes
