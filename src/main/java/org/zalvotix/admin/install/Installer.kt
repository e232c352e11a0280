package org.zalvotix.admin.install

/* paths that buy something from a provider */
val PathId?.buys: Boolean
	get() = this == PathId.BUY || this == PathId.BACKUP || this == PathId.MAIL ||
		this == PathId.BACKUPS

/**
 * Also true for BACKUPS_USE, for which buys is false.
 */
val PathId?.backupKind: Boolean
	get() = this == PathId.BACKUP || this == PathId.BACKUPS ||
		this == PathId.BACKUPS_USE

/**
 * Also true for MAIL_USE, which does not count as buying.
 */
val PathId?.mailKind: Boolean
	get() = this == PathId.MAIL || this == PathId.MAIL_USE

/* paths that start from a fresh server: bought or rented */
val PathId?.fresh: Boolean
	get() = buys || this == PathId.RENT
