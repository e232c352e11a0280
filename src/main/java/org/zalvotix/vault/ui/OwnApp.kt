package org.zalvotix.vault.ui

/** One of our own apps, with its phone package and its PC install. */
class OwnApp(
    val name: String,
    /** Android package name. */
    val phonePackage: String,
    /** Accepted SHA-256 hashes of the Android signing certificate. */
    val phoneCerts: Set<String>,

    val pcPackage: String,
    /** Full path of the PC program. */
    val pcProgram: String
) {
    /**
     * "/opt/librevpn/bin/librevpn" gives "/opt/librevpn"; a path without "/bin/" is returned
     * whole.
     */
    val pcRoot: String get() = pcProgram.substringBeforeLast("/bin/")
    /**
     * The path below pcRoot, e.g. "bin/librevpn".
     */
    val pcLauncher: String get() = pcProgram.removePrefix("$pcRoot/")
}
