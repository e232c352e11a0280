package org.zalvotix.admin.domains

/** A DKIM key: its selector and record value. */
class DkimKey(val selector: String, val value: String)
