/*
 * Wraps a Koin lookup of DeviceDataDao as a no-argument function, passing the stored qualifier and
 * parameter supplier straight to get.
 */
package org.nortador.desktopapp

import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.nortador.desktopapp.storage.DeviceDataDao

class DeviceDataDaoResolver(
    val thisInject: KoinComponent,
    val qualifier: Qualifier?,
    val parameters: (() -> ParametersHolder)?
) : () -> DeviceDataDao? {
    override fun invoke(): DeviceDataDao {
        return thisInject.get<DeviceDataDao>(qualifier, parameters)
    }
}
