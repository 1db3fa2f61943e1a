/*
 * Koin definition that builds NortadorDeviceRegistryImpl from only the applicationConfig of the
 * StageConfig resolved from the container.
 */
package org.nortador.desktopapp

import org.koin.core.definition.Definition
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.usb.impl.NortadorDeviceRegistryImpl

internal val NortadorDeviceRegistryImplDefinition : Definition<NortadorDeviceRegistryImpl> = {
    NortadorDeviceRegistryImpl(get<StageConfig>().applicationConfig)
}
