/*
 * Builds ObserveLoginStateUseCaseImpl for Koin from a token DAO, a lazily resolved dependency and
 * its own coroutine scope.
 */
package org.nortador.desktopapp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.state.ObserveLoginStateUseCaseImpl
import org.nortador.desktopapp.storage.TokenDataDao

internal object ObserveLoginStateUseCaseDefinition : (Scope, ParametersHolder) -> ObserveLoginStateUseCaseImpl {
    override fun invoke(scope: Scope, parameters: ParametersHolder): ObserveLoginStateUseCaseImpl {
        val tokenDataDao = scope.get<TokenDataDao>()
        // Each invoke creates a separate CoroutineScope on Dispatchers.Default, and nothing in
        // this definition ever cancels it.
        val coroutineScopeDefault = CoroutineScope(Dispatchers.Default)
        // inject() returns a Lazy, so this dependency resolves only on first access, while get()
        // above resolves the DAO at once.
        return ObserveLoginStateUseCaseImpl(tokenDataDao, scope.inject(), coroutineScopeDefault)
    }
}
