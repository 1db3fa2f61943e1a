package org.nortador.agent

interface KeyEventContext : ActionDispatcher {
    suspend fun renderBlocked(title: String? = null)
    suspend fun renderError(title: String? = null)
}
