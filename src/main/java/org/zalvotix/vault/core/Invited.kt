package org.zalvotix.vault.core

/**
 * What inviting someone to a team resulted in: each invitee ends in exactly
 * one of these states.
 */
sealed class Invited {
  /**
   * Sealed, so a `when` over Invited covering every case below needs no else branch.
   */
  data class ToCheck(val email: String, val name: String) : Invited()

  /** No account by this address; [why] and [detail] say more. */
  data class NoAccount(val email: String, val name: String, val why: Why, val detail: String = "") : Invited()

  enum class Why { NOT_MADE, NOBODY, NOT_ASKED, NO_SUCH_ADDRESS }

  data class AlreadyIn(val email: String, val name: String) : Invited()

  data class NoMail(val email: String, val name: String) : Invited()

  data class LinkSent(val email: String, val name: String) : Invited()
}
