package org.nortador.desktopapp.dataplatform

import org.nortador.desktopapp.service.rcu.DeviceSpecs

/**
 * Usage events sent to the data platform.
 */
interface DataPlatformEvents {
    fun dongleSpecs(specs: DeviceSpecs)
    fun remoteSpecs(specs: DeviceSpecs)
}
