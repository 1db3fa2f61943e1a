package org.nortador.agent.model

/**
 * Address of an agent: "<client id>/<agent name>/<agent version>", where the client id "web"
 * stands for the browser agents behind this client's web agent router.
 */
class Locator(val value: String) {
    private val parts = value.split('/')
    val clientId: String get() = parts[0]
    val agentName: String? get() = parts.getOrNull(1)?.takeIf { it.isNotEmpty() }
    val agentVersion: String? get() = parts.getOrNull(2)?.takeIf { it.isNotEmpty() }

    override fun toString(): String = value

    companion object {
        const val WEB = "web"
    }
}

fun Locator.isWeb(): Boolean = clientId == Locator.WEB

fun Locator.isLocal(clientId: String): Boolean = this.clientId == clientId
