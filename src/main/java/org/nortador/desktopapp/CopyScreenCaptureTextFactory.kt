/*
 * Returns a fresh CopyScreenCaptureTextImpl on every invocation. It needs nothing from the scope
 * or the parameters, and the result is typed as Any.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.view.javafx.adapters.CopyScreenCaptureTextImpl

class CopyScreenCaptureTextFactory: (Scope, ParametersHolder) -> Any {
    override fun invoke(scope: Scope, params: ParametersHolder): Any {
        return CopyScreenCaptureTextImpl()
    }
}
