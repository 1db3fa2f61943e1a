package org.nortador.desktopapp.coresdk.agent

import org.nortador.agent.model.Action

/**
 * The browser agent as the rest of the program sees it: actions sent to the browser extension, messages
 * from the extension to the cloud, and the extension's context.
 */
interface InternalBrowserAgent {
    suspend fun handleInternalAction(action: Action, forceSend: Boolean = false)
    suspend fun sendMessageToCloud(message: String)
    fun publishContext(deserializedContext: List<BrowserContext>)
}
