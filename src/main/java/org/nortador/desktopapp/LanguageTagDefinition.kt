/*
 * Supplies the Locale resolved from Koin as a BCP 47 tag string, such as "en-US" for US English.
 */
package org.nortador.desktopapp

import java.util.Locale
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

internal object LanguageTagDefinition : (Scope, ParametersHolder) -> String {
    override fun invoke(scope: Scope, holder: ParametersHolder): String {
        return scope.get<Locale>().toLanguageTag()
    }
}
