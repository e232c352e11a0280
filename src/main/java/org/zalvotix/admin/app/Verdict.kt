/*
 * Defines a three-level verdict, OK, WARN or NO, in that declared order.
 */
package org.zalvotix.admin.app

enum class Verdict { OK, WARN, NO }
