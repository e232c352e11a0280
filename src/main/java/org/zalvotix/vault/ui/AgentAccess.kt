/*
 * Serves the SSH agent: keys() lists vault items of SSH-key kind with an empty orgId and the
 * "lv-agent" flag set, parsing each secret and dropping any that fail to parse. allow() answers
 * each signing request, passing at once while grants holds a running grant for the key, otherwise
 * asking through ask. Every approved use is passed to audit.
 */
package org.zalvotix.vault.ui

import org.zalvotix.vault.core.AgentKey
import org.zalvotix.vault.core.AgentKeys
import org.zalvotix.vault.core.AgentPort
import org.zalvotix.vault.core.Kind
import org.zalvotix.vault.core.VaultItem

/**
 * Decides each use of an SSH key held for the agent.
 *
 * [allow] uses a running grant when there is one, otherwise asks and waits for the answer.
 */
class AgentAccess(
    private val items: () -> List<VaultItem>?,
    private val ask: (title: String, body: String) -> CliAnswer,
    private val grants: CliGrants,
    private val audit: (String) -> Unit = {},
) : AgentPort {

    override fun keys(): List<AgentKey> {
        val list = items()
        // A null list clears all running grants and offers no keys.
        if (list == null) {
            grants.clear()
            return emptyList()
        }
        return list.filter { it.kind == Kind.SSH_KEY && it.orgId.isEmpty() && it.sys["lv-agent"] == "1" }
            .mapNotNull { item ->
                runCatching { AgentKey(item.id, item.name, AgentKeys.parse(item.secret)) }.getOrNull()
            }
    }

    override fun allow(key: AgentKey, user: String, who: String): Boolean {
        if (grants.keyAllowed(key.id)) {
            audit("Used the SSH key \"${key.name}\"${if (user.isEmpty()) "" else " as $user"} (allowed for 10 minutes)")
            return true
        }
        val title = "Use the SSH key \"${key.name}\"?"
        val body = "$who wants to sign in${if (user.isEmpty()) "" else " as $user"} with it. " +
            "The key stays in LibreVault."
        val answer = ask(title, body)
        // Any answer other than DENY allows this one use; only TEN_MINUTES also stores a grant for
        // later requests.
        if (answer == CliAnswer.TEN_MINUTES) grants.grantKey(key.id)
        if (answer != CliAnswer.DENY) audit("Used the SSH key \"${key.name}\"${if (user.isEmpty()) "" else " as $user"}")
        return answer != CliAnswer.DENY
    }
}
