package org.zalvotix.vault.core

/**
 * A member: ids, email, status, type, the folders they are filed under and a
 * display name, which defaults to one derived from the email.
 */
data class Person(
    val memberId: String,
    val userId: String,
    val email: String,
    val status: Int,
    val type: Int,
    val folders: List<String>,
    val name: String = People.nameOf(email),
) {
    /** Types 0 and 1 run machines. */
    val isRunner: Boolean get() = type == 0 || type == 1

    /** Status 1 means the member still needs a check. */
    val needsCheck: Boolean get() = status == 1
}
