/*
 * Lists the status values a connection can take, from OFF to BUILTIN.
 */
package org.zalvotix.admin.app

enum class ConnState { OFF, LOCKED, CHECKING, OK, UNVERIFIED, FAILED, UNREACHABLE, BUILTIN }
