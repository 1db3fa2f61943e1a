/*
 * Builds a TimerRingerImpl single; the definition is bound to TimerRingerImpl itself, so lookups
 * must request that type.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.timer.TimerRingerImpl

internal object TimerRingerFactory : (Scope, ParametersHolder) -> TimerRingerImpl {
    override fun invoke(scope: Scope, holder: ParametersHolder): TimerRingerImpl {
        return TimerRingerImpl()
    }
}
