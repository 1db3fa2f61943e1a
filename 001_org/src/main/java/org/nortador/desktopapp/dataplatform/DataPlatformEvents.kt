package org.nortador.desktopapp.dataplatform

interface DataPlatformEvents {
    fun chatMuted(muted: Boolean)
    fun chatOpened(isOpen: Boolean)
}
