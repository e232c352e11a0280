package org.zalvotix.admin.contabo

import org.zalvotix.admin.provider.HostFailure

/* A failure reported by Contabo, with its code and message. */
class ContaboFailure(
    code: Int,
    message: String
) : HostFailure(code = code, message = message)
