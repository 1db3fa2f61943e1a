/*
 * Supplies the JVM's default Locale as it stands when Koin resolves this definition.
 */
package org.nortador.desktopapp

import java.util.Locale
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

object SystemLocaleProvider : (Scope, ParametersHolder) -> Locale {
    override fun invoke(scope: Scope, parameters: ParametersHolder): Locale = Locale.getDefault()
}
