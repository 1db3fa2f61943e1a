/*
 * Koin definition that ignores its scope and parameters and constructs a new RcuButtonProviderImpl
 * on each invocation.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.coresdk.rcu.RcuButtonProviderImpl

internal object RcuButtonProviderDefinition : (Scope, ParametersHolder) -> RcuButtonProviderImpl {
    override fun invoke(p1: Scope, p2: ParametersHolder): RcuButtonProviderImpl {
        return RcuButtonProviderImpl()
    }
}
