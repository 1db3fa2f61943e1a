/*
 * Turns a Koin scope lookup of CurrentScreenState into a zero-argument function, deferring
 * resolution until invoke is called.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import org.nortador.sharedui.viewmodels.usecases.CurrentScreenState

class CurrentScreenStateProvider(
    private val scope: Scope,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : Function0<CurrentScreenState> {
    /**
     * The lookup runs again on every call, using the same scope, qualifier and parameters the
     * provider was built with.
     */
    override fun invoke(): CurrentScreenState = scope.get(qualifier, parameters)
}
