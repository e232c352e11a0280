/*
 * Names the outcomes a device revoke can be classed into.
 */
package org.zalvotix.admin.health

enum class RevokeState {
    CHECKING, WILL_REMOVE, NOTHING, REFUSED, OLD_SERVER, DONE, FAILED, UNREACHABLE
}
