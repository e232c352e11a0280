/*
 * Hands the server to the installer so it applies the server's domain.
 */
package org.zalvotix.admin.ui

import org.zalvotix.admin.install.Installer
import org.zalvotix.admin.model.Server

internal suspend fun applyDomainTask(installer: Installer, server: Server) {
    installer.applyDomain(server)
}
