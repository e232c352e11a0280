/*
 * Sorts link standbys by their order value in ascending order, so lower values come first.
 */
package org.zalvotix.vault.ui

import org.zalvotix.admin.vpn.VaultLinkStandby

class StandbyOrderComparator : Comparator<VaultLinkStandby> {
    override fun compare(a: VaultLinkStandby, b: VaultLinkStandby) = compareValues(a.order, b.order)
}
