package org.zalvotix.admin.app

// The device key line, as handed out by the SSH layer.
internal class AddDeviceKeyWithPasswordLine(private val controller: Controller) {
    /**
     * Returns the line that ssh.deviceKey gives for true, unchanged.
     */
    suspend operator fun invoke(): String? = controller.ssh.deviceKey(true)
}
