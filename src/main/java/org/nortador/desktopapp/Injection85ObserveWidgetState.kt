/*
 * This zero-argument function looks up ObserveWidgetState in the captured Koin scope when invoked,
 * so the lookup waits until the value is first needed.
 */
package org.nortador.desktopapp

import kotlin.jvm.internal.Lambda
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import org.nortador.sharedui.viewmodels.usecases.ObserveWidgetState

internal class Injection85ObserveWidgetState(
    private val `$this_inject`: Scope,
    private val qualifier: Qualifier?,
    private val parameters: (() -> ParametersHolder)?,
) : Lambda<ObserveWidgetState>(0), Function0<ObserveWidgetState> {
    /**
     * A missing definition surfaces here, not at construction.
     */
    override fun invoke(): ObserveWidgetState =
        `$this_inject`.get(ObserveWidgetState::class, qualifier, parameters)
}
