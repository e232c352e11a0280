package org.zalvotix.vault.core

// One place that says which fields a kind of item is made of, so every
// screen asks the same question.
object ItemFields {
  /**
   * Each key here must have a case in label, or the screen shows the raw key instead of a name.
   */
  val CARD = listOf("cardholderName", "brand", "number", "expMonth", "expYear", "code")
  /**
   * The sensitive keys (ssn, passportNumber, licenseNumber) also appear in SECRET; a new sensitive
   * field must be added there too.
   */
  val IDENTITY = listOf(
    "title", "firstName", "middleName", "lastName", "username", "company",
    "ssn", "passportNumber", "licenseNumber", "email", "phone",
    "address1", "address2", "address3", "city", "state", "postalCode", "country",
  )
  val SSH = listOf("publicKey", "keyFingerprint")

  /** The fields a kind is made of: [CARD], [IDENTITY], [SSH], or nothing. */
  fun of(k: Kind): List<String> = when (k) {
    Kind.CARD -> CARD
    Kind.IDENTITY -> IDENTITY
    // Kinds not listed here get an empty list, never null.
    Kind.SSH_KEY -> SSH
    else -> emptyList()
  }

  /** A field's display name; an unknown field shows its own key. */
  fun label(f: String): String = when (f) {
    "cardholderName" -> "Name on card"
    "number" -> "Card number"
    "expMonth" -> "Expiry month"
    "expYear" -> "Expiry year"
    "code" -> "Security code"
    "brand" -> "Brand"
    "title" -> "Title"
    "firstName" -> "First name"
    "middleName" -> "Middle name"
    "lastName" -> "Last name"
    "username" -> "Username"
    "company" -> "Company"
    "ssn" -> "National insurance or social security number"
    "passportNumber" -> "Passport number"
    "licenseNumber" -> "Licence number"
    "email" -> "Email"
    "phone" -> "Phone"
    "address1" -> "Address line 1"
    "address2" -> "Address line 2"
    "address3" -> "Address line 3"
    "city" -> "Town or city"
    "state" -> "County or state"
    "postalCode" -> "Postcode"
    "country" -> "Country"
    "publicKey" -> "Public key"
    "keyFingerprint" -> "Fingerprint"
    else -> f
  }

  /** The fields treated as secret. */
  val SECRET = setOf("number", "code", "ssn", "passportNumber", "licenseNumber")
}
