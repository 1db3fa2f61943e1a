/*
 * Wraps a Koin lookup of OtherDARunningService as a no-argument function; invoke forwards the
 * optional qualifier and parameter supplier to get and returns non-null.
 */
package org.nortador.desktopapp

import org.koin.core.component.KoinComponent
import org.koin.core.component.get
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.nortador.desktopapp.service.OtherDARunningService

class OtherDARunningServiceResolver(
    val thisInject: KoinComponent,
    val qualifier: Qualifier?,
    val parameters: (() -> ParametersHolder)?
) : () -> OtherDARunningService? {
    override fun invoke(): OtherDARunningService {
        return thisInject.get<OtherDARunningService>(qualifier, parameters)
    }
}
