/*
 * Wraps a HostKeyScan as a (String, Int) function that forwards each call to scan.
 */
package org.zalvotix.vault.ui

import org.zalvotix.vault.core.HostKeyScan

private class HostKeyScanFunction(
    private val receiver: HostKeyScan,
) : (String, Int) -> List<String> by receiver::scan
