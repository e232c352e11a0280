package org.zalvotix.admin.upcloud

import org.zalvotix.admin.provider.HostFailure

/**
 * UpCloud said no.
 */
class UpCloudFailure(
    code: Int,
    message: String,
    link: String? = null,
) : HostFailure(code, message, link)
