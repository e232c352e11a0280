/*
 * TidyCli.applied fills this; why falls back to the error text.
 */
package org.zalvotix.admin.app

class TidyDone(
    val pass: Boolean,
    val why: String?,
    val removed: Int,
    val after: Int,
    val freedBytes: Long,
)
