/*
 * Three partner states as a plain enum with no data.
 */
package org.zalvotix.admin.platform

/**
 * Declaration order fixes ordinals: NONE 0, HERE 1, HOLDS 2.
 */
enum class PartnerState {
    NONE,
    HERE,
    HOLDS
}
