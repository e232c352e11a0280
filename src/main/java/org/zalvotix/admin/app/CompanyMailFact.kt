/*
 * Holds one company's mail policy with two strings recorded alongside it.
 */
package org.zalvotix.admin.app

class CompanyMailFact(val policy: MailPolicy, val checked: String, val url: String)
