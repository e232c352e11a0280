package org.zalvotix.admin.app

import java.util.Comparator

import org.zalvotix.admin.health.ManualBlock

/** Orders manual blocks by creation time, most recent first. */
class NewestFirst : Comparator<ManualBlock> {
    /**
     * Arguments are swapped, so the larger createdAt sorts first, giving descending order.
     */
    override fun compare(a: ManualBlock, b: ManualBlock): Int = compareValues(b.createdAt, a.createdAt)
}
