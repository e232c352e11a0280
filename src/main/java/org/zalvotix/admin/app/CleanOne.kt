/*
 * Pairs an id with a status text and a count of freed bytes.
 */
package org.zalvotix.admin.app

class CleanOne(val id: String, val status: String, val freedBytes: Long)
