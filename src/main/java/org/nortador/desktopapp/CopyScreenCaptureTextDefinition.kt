/*
 * Koin definition function that builds a CopyScreenCaptureTextImpl with no dependencies, so it
 * ignores both the scope and the parameters it receives.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.view.javafx.adapters.CopyScreenCaptureTextImpl

internal class CopyScreenCaptureTextDefinition : (Scope, ParametersHolder) -> CopyScreenCaptureTextImpl {
    override fun invoke(scope: Scope, parameters: ParametersHolder): CopyScreenCaptureTextImpl {
        return CopyScreenCaptureTextImpl()
    }
}
