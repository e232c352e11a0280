package org.zalvotix.admin.njalla

import org.zalvotix.admin.provider.HostFailure

/**
 * A failure from Njalla. [lowBalance] marks a wallet too low to pay.
 */
class NjallaFailure(code: Int, message: String, val lowBalance: Boolean = false, link: String? = null)
    : HostFailure(code, message, link)
