package org.zalvotix.admin.app

/**
 * What this phone knows about the disks password. Keeps "couldn't read it right now" apart from
 * "no password was ever saved here".
 */
sealed interface DiskPw {
    /** Nothing has been saved for this box on this phone. */
    object Absent : DiskPw

    /** A password is held and can be used. */
    class Found(val pw: String) : DiskPw

    /** Something is here but it can't be read right now. */
    class Locked(val why: String) : DiskPw
}
