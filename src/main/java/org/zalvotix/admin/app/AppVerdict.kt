package org.zalvotix.admin.app

/** One app's verdict, with the reasons behind it. */
class AppVerdict(val app: String, val verdict: Verdict, val reasons: List<String>)
