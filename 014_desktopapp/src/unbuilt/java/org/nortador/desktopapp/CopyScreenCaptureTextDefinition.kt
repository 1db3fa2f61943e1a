/*
 * Koin definition that creates a new CopyScreenCaptureTextImpl on each call, needing nothing from
 * the scope or parameters.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.view.javafx.adapters.CopyScreenCaptureTextImpl

class CopyScreenCaptureTextDefinition : Function2<Scope, ParametersHolder, Any> {

    override fun invoke(scope: Scope, it: ParametersHolder): Any = CopyScreenCaptureTextImpl()
}
