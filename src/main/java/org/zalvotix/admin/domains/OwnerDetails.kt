package org.zalvotix.admin.domains

/**
 * Contact details of a domain's owner.
 *
 * [organisation] and [state] are optional and are not checked by [missing].
 */
data class OwnerDetails(
    val firstName: String = "",
    val lastName:  String = "",
    val email:     String = "",
    val phone:     String = "",
    val line1:     String = "",
    val city:      String = "",
    val zip:       String = "",
    /** Two-letter country code. */
    val country:   String = "GB",
    val organisation: String = "",
    val state:     String = "",
) {
    /** Labels of the required fields that are blank or malformed. */
    fun missing(): List<String> = buildList {
        if (firstName.isBlank()) add("first name")
        if (lastName.isBlank())  add("last name")
        // Only checks for an '@', so a blank email is reported here too, while "a@" passes.
        if (!email.contains('@')) add("email address")
        if (phone.isBlank()) add("phone number")
        if (line1.isBlank()) add("street address")
        if (city.isBlank())  add("town or city")
        if (zip.isBlank())   add("postcode")
        // Checks length only, so the default "GB" passes and a blank or three-letter code fails.
        if (country.length != 2) add("country")
    }
}
