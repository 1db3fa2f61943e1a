package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.view.SoloUIHelper
import org.nortador.sharedui.viewmodels.usecases.GetApplicationName

// Wraps the library helper from org.nortador.solouihelper, which shares the simple name
val SoloUIHelperViewFactory: (Scope, ParametersHolder) -> SoloUIHelper = { scope, _ ->
    SoloUIHelper(scope.get<org.nortador.solouihelper.SoloUIHelper>(), scope.get<GetApplicationName>())
}
