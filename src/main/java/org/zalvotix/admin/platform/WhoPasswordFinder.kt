package org.zalvotix.admin.platform

import net.schmizz.sshj.userauth.password.PasswordFinder
import net.schmizz.sshj.userauth.password.Resource

/** Hands sshj a fixed password as a COPY, so whatever happens to that copy leaves
 *  [SshWho.Password.secret] untouched. Never retries. */
internal class WhoPasswordFinder(private val who: SshWho) : PasswordFinder {
    /**
     * Throws ClassCastException unless [who] is a Password.
     */
    override fun reqPassword(resource: Resource<*>?): CharArray = (who as SshWho.Password).secret.copyOf()
    /**
     * One attempt only.
     */
    override fun shouldRetry(resource: Resource<*>?) = false
}
