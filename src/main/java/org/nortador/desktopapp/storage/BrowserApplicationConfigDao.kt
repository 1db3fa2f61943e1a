package org.nortador.desktopapp.storage

interface BrowserApplicationConfigDao {
    fun updateBrowserType(type: BrowserType, profile: String?): BrowserApplicationConfig
    fun get(): BrowserApplicationConfig
}
