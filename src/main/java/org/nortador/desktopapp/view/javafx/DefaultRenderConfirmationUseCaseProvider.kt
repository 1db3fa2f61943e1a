/*
 * Returns a new DefaultRenderConfirmationUseCase on every call and ignores the scope and
 * parameters, so any sharing depends on how Koin registers it.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.sharedui.viewmodels.usecases.DefaultRenderConfirmationUseCase

@Suppress("unused")
internal object DefaultRenderConfirmationUseCaseProvider : (Scope, ParametersHolder) -> DefaultRenderConfirmationUseCase {
    override fun invoke(koinScope: Scope, params: ParametersHolder): DefaultRenderConfirmationUseCase {
        return DefaultRenderConfirmationUseCase()
    }
}
