package org.zalvotix.admin.app

/** Whether the target answers on port 22. */
fun rentedPrepRescueTcp(prep: RentedPrep, target: RentedPrep.Target): Boolean = prep.controller.p.net.tcpOpen(target.ip, 22, 2500)
