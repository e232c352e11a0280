/*
 * Names the four kinds a Slot can be tagged with, carrying no data.
 */
package org.zalvotix.admin.app

enum class SlotKind { MINE, KEYFILE, EXTRA, UNKNOWN }
