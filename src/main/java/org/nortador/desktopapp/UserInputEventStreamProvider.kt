/*
 * Turns a Koin scope lookup of UserInputEventStream into a zero-argument function, deferring
 * resolution until invoke is called.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersDefinition
import org.koin.core.qualifier.Qualifier
import org.koin.core.scope.Scope
import org.nortador.desktopapp.timer.UserInputEventStream

class UserInputEventStreamProvider(
    private val scope: Scope,
    private val qualifier: Qualifier?,
    private val parameters: ParametersDefinition?
) : Function0<UserInputEventStream> {
    /**
     * Every call resolves again with the stored qualifier and parameters. It keeps no reference to
     * the stream.
     */
    override fun invoke(): UserInputEventStream = scope.get(qualifier, parameters)
}
