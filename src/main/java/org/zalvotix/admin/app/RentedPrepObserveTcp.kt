package org.zalvotix.admin.app

/** Whether the host answers on its SSH port. */
fun rentedPrepObserveTcp(prep: RentedPrep, host: String, sshPort: Int?): Boolean = prep.controller.p.net.tcpOpen(host, sshPort ?: 22, 2500)
