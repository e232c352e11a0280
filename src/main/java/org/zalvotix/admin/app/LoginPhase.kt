/*
 * Six named constants with no fields or behaviour of their own.
 */
package org.zalvotix.admin.app

enum class LoginPhase {
    WORKING,
    NEEDS_VAULT,
    SHOWN,
    CANT_SHOW,
    FAILED,
    MADE,
}
