package org.zalvotix.admin.platform

import org.zalvotix.admin.model.OvhKeys

/** Platforms with no legacy keys to read. */
object NoLegacyKeys : LegacyKeys {
    /**
     * Null means there are no legacy keys to import.
     */
    override fun ovhConsoleKeys(): OvhKeys? = null
}
