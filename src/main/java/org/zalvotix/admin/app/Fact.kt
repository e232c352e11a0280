package org.zalvotix.admin.app

/** One line of text; [ok] is an optional verdict on it. */
class Fact(val text: String, val ok: Boolean?)
