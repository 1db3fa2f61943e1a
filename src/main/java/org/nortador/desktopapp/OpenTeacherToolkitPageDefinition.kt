package org.nortador.desktopapp

import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.http.impl.NortadorRestServicesClient
import org.nortador.desktopapp.view.javafx.adapters.OpenTeacherToolkitPageImpl
import org.nortador.desktopapp.view.wrapper.DesktopWrapper

internal object OpenTeacherToolkitPageDefinition : (Scope, ParametersHolder) -> OpenTeacherToolkitPageImpl {
    /**
     * Resolves three dependencies from the calling scope. Koin throws if DesktopWrapper,
     * StageConfig or NortadorRestServicesClient is not registered there.
     */
    override fun invoke(scope: Scope, parameters: ParametersHolder): OpenTeacherToolkitPageImpl =
        OpenTeacherToolkitPageImpl(scope.get<DesktopWrapper>(), scope.get<StageConfig>(), scope.get<NortadorRestServicesClient>())
}
