@file:JvmName("DnsHostKt")

package org.zalvotix.admin.domains

import org.zalvotix.admin.platform.HttpResult

/** Whether the HTTP status code is in the 2xx range. */
fun HttpResult.ok(): Boolean = code in 200..299
