package org.nortador.desktopapp.view.wrapper

import java.net.URI

interface DesktopWrapper {
    fun browse(uri: URI)
}
