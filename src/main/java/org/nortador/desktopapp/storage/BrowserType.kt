package org.nortador.desktopapp.storage

import kotlinx.serialization.Serializable

@Serializable
enum class BrowserType {
    CHROME, CHROMIUM, EDGE, UNDEFINED
}
