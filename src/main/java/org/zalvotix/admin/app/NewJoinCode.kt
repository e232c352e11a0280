/*
 * Immutable pair of strings: a join code and its until value.
 */
package org.zalvotix.admin.app

class NewJoinCode(val code: String, val until: String)
