/*
 * A HostFailure for Hetzner errors, passing the code and message straight through.
 */
package org.zalvotix.admin.hetzner

import org.zalvotix.admin.provider.HostFailure

class HetznerFailure(code: Int, message: String) : HostFailure(code, message)
