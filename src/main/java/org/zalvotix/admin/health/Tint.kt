/*
 * Declares three tints, CALM, NOTE and LOOK, ordered by ordinal.
 */
package org.zalvotix.admin.health

enum class Tint { CALM, NOTE, LOOK }
