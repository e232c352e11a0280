package org.zalvotix.admin.app

import org.zalvotix.admin.domains.CheckRow
import org.zalvotix.admin.domains.MailCheck
import org.zalvotix.admin.domains.MailSpec
import org.zalvotix.admin.domains.TemplateResult

/** Check the template's edits for the domain against live DNS. */
internal suspend fun runCheckRows(
    result: TemplateResult, d: String, spec: MailSpec, hub: DomainsHub,
): List<CheckRow> =
    MailCheck.run(result.edits, d, spec.mailHost, spec.ipv4, hub.c.worldDns)
