/*
 * Five values for a keyring step, ordered as declared, so ordinals follow that order.
 */
package org.zalvotix.admin.app

enum class KeyringStep { NONE, MAKING, MADE, INSTALL, LATER }
