package org.zalvotix.admin.app

/** Whether the target answers on port 22. */
fun rentedPrepRescueTcp(prep: RentedPrep, target: RentedPrep.Target): Boolean = prep.c.p.net.tcpOpen(target.ip, 22, 2500)
