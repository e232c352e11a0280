/*
 * Password manager states; only AVAILABLE lets isAbsent report a missing secret.
 */
package org.zalvotix.admin.platform

enum class SecretsStatus { AVAILABLE, LOCKED, NOT_INSTALLED }
