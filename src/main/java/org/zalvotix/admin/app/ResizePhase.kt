/*
 * Names the stages of a resize, from loading through to done or failed.
 */
package org.zalvotix.admin.app

enum class ResizePhase {
    LOADING, PICK, PRICING, CONFIRM, ORDERING, WORKING, DONE, FAILED,
}
