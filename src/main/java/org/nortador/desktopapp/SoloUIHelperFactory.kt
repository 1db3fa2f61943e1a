/*
 * Gives Koin a new library SoloUIHelper each time it is invoked, with no dependencies or
 * parameters.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.solouihelper.SoloUIHelper

val SoloUIHelperFactory: (Scope, ParametersHolder) -> SoloUIHelper = { _, _ ->
    SoloUIHelper()
}
