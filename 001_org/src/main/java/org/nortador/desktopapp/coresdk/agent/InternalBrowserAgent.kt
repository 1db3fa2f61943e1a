package org.nortador.desktopapp.coresdk.agent

interface InternalBrowserAgent {
    suspend fun sendMessageToCloud(message: String)
}
