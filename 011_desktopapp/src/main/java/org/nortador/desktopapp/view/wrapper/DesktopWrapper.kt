package org.nortador.desktopapp.view.wrapper

import java.net.URI

interface DesktopWrapper {
    fun setQuitStrategy()
    fun browse(uri: URI)
}

class DesktopWrapperException(message: String) : Exception(message)
