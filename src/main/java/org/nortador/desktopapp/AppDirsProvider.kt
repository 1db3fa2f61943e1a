/*
 * Supplies AppDirs to Koin from AppDirsFactory.getInstance(), ignoring both the scope and the
 * parameters.
 */
package org.nortador.desktopapp

import net.harawata.appdirs.AppDirs
import net.harawata.appdirs.AppDirsFactory
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope

private object AppDirsProvider : Function2<Scope, ParametersHolder, AppDirs> {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): AppDirs {
        return AppDirsFactory.getInstance()
    }
}
