package org.zalvotix.admin.app

/** Whether the host answers on its SSH port. */
fun rentedPrepObserveTcp(prep: RentedPrep, host: String, sshPort: Int?): Boolean = prep.c.p.net.tcpOpen(host, sshPort, 2500)
