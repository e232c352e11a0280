/*
 * TidyCli.matched builds this only from an ok answer carrying matched.
 */
package org.zalvotix.admin.app

class TidyMatch(val matched: Boolean, val keep: String)
