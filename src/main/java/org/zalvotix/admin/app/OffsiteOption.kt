package org.zalvotix.admin.app

/**
 * One row of what the user is shown when a server's backups need somewhere to go.
 *
 * Cannot be tapped when [enabled] is false; [note] is the line shown with the row.
 */
class OffsiteOption(val kind: OffsiteKind, val enabled: Boolean, val note: String)
