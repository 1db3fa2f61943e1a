package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.coresdk.rcu.RcuButtonProvider
import org.nortador.desktopapp.timer.UserInputEventStream

internal object UserInputEventStreamFactory : (Scope, ParametersHolder) -> UserInputEventStream {
    override fun invoke(scope: Scope, holder: ParametersHolder): UserInputEventStream {
        val rcuButtonProvider = scope.get<RcuButtonProvider>()
        // events is read only once, at first resolution. The single stream wraps that one
        // result.
        return UserInputEventStream(rcuButtonProvider.events)
    }
}
