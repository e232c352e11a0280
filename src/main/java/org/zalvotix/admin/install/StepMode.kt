package org.zalvotix.admin.install

import org.zalvotix.admin.brand.Brand

/**
 *  How far a step goes on its own.
 * AUTO does it and keeps it right. CHECK looks and tells you. MANUAL shows you and checks it.
 */
enum class StepMode(val title: String, val hint: String) {
    /**
     * Each hint reads Brand.name once, when the enum first loads.
     */
    AUTO("Automatic", "${Brand.name} sets it up and keeps it right"),
    CHECK("Check only", "${Brand.name} checks and tells you"),
    MANUAL("Manual", "You do it; ${Brand.name} shows you how and checks it"),
}
