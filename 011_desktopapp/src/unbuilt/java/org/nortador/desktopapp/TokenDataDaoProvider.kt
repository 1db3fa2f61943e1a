package org.nortador.desktopapp

import jetbrains.exodus.database.TransientEntityStore
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope

// Resolves the TransientEntityStore from the scope when the lazy value is first read.
class TokenDataDaoProvider(
    private val scope: Scope,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?
) : Function0<TransientEntityStore> {
    /**
     * With the null qualifier and parameters the factories pass, this resolves the unqualified
     * TransientEntityStore definition.
     */
    override operator fun invoke(): TransientEntityStore {
        return scope.get(qualifier, parameters)
    }
}
