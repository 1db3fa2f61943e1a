package org.nortador.desktopapp.dataplatform

import org.nortador.desktopapp.service.rcu.DeviceSpecs

interface DataPlatformEvents {
    fun chatMuted(muted: Boolean)
    fun chatOpened(isOpen: Boolean)
    fun dongleSpecs(specs: DeviceSpecs)
    fun remoteSpecs(specs: DeviceSpecs)
}
