/*
 * Holder for one found block: its method, id, address and an optional reason.
 */
package org.zalvotix.admin.caps

class FoundBlock(val method: BlockMethod, val id: String, val address: String, val reason: String = "")
