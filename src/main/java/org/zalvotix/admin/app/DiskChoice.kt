/*
 * Names three exclusive options as a plain enum with no data or behavior.
 */
package org.zalvotix.admin.app

enum class DiskChoice { SAVED, OWN, NONE }
