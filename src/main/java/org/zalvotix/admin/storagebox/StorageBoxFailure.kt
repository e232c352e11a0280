/*
 * Carries a status code with the user-facing message for storage failures.
 */
package org.zalvotix.admin.storagebox

class StorageBoxFailure(val code: Int, message: String) : Exception(message)
