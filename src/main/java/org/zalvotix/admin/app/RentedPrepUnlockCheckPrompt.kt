package org.zalvotix.admin.app

/** Whether the port answers on a direct connection to the IP. */
fun rentedPrepUnlockCheckPrompt(prep: RentedPrep, ip: String, port: Int): Boolean = prep.controller.p.net.tcpOpenDirect(ip, port, 2500)
