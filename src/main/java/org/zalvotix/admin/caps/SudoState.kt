/*
 * Sudo levels read from the probe's sudo line. UNKNOWN covers absent or unrecognised values.
 */
package org.zalvotix.admin.caps

enum class SudoState { ROOT, PASSWORDLESS, NEEDS_PASSWORD, MISSING, UNKNOWN }
