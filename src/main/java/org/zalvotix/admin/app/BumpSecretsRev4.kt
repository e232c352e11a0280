package org.zalvotix.admin.app

// Bump the secrets revision.
internal class BumpSecretsRev4(private val controller: Controller) {
    /**
     * Each call adds exactly one to the revision and changes nothing else.
     */
    suspend operator fun invoke() { controller.secretsRev += 1 }
}
