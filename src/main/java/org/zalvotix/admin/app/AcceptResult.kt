package org.zalvotix.admin.app

/** What adding a device on its console did. */
class AcceptResult(
  val ok: Boolean,
  /** Null when there is no error code. */
  val errorCode: String?,
  val message: String,
  val install: AcceptInstall?,
)
