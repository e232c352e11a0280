package org.zalvotix.admin.app

/** What reading a device's key gave. */
sealed interface DeviceKey {
    /** No key. */
    object None : DeviceKey

    /** A key that was read, as its line. */
    class Ok(val line: String) : DeviceKey

    /** A key that could not be read, and why. */
    class Unreadable(val why: String) : DeviceKey
}
