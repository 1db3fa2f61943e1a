package org.nortador.desktopapp.http

interface BrowserSender {
    suspend fun sendToBrowser(content: String)
}
