/*
 * Holds a read-only number and a SlotKind; as a plain class, its equality is by identity, not
 * value.
 */
package org.zalvotix.admin.app

class Slot(val n: Int, val kind: SlotKind)
