package org.nortador.desktopapp.view.wrapper

import java.net.URI

/**
 * The desktop's own services: its browser and its quit handling.
 */
interface DesktopWrapper {
    fun setQuitStrategy()
    fun browse(uri: URI)
}
