/*
 * Returns a new CopyScreenCaptureTextImpl on every invocation and ignores the scope and the
 * parameters, so how it is registered decides whether the instance is reused.
 */
package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.view.javafx.adapters.CopyScreenCaptureTextImpl

class CopyScreenCaptureTextSingle :
  (Scope, ParametersHolder) -> CopyScreenCaptureTextImpl {

  override fun invoke(scope: Scope, parameters: ParametersHolder): CopyScreenCaptureTextImpl {
    return CopyScreenCaptureTextImpl()
  }
}
