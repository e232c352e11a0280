/*
 * A single-method contract whose ovhConsoleKeys returns OvhKeys or null.
 */
package org.zalvotix.admin.platform

import org.zalvotix.admin.model.OvhKeys

interface LegacyKeys{
	fun ovhConsoleKeys(): OvhKeys?
}
