/*
 * Four tones a status bar ExtChip can take; ExtChip defaults to INFO.
 */
package org.zalvotix.admin.api

enum class ExtTone { GOOD, WARN, BAD, INFO }
