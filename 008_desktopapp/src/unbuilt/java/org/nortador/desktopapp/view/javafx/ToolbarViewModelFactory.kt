/*
 * Assembles a ToolbarViewModelImpl from thirteen use cases and one coroutine scope, all looked up
 * in the Koin scope handed to invoke. The object keeps no state. Every call asks the scope for
 * each dependency again and constructs a new view model.
 */
package org.nortador.desktopapp.view.javafx

import kotlinx.coroutines.CoroutineScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.nortador.sharedui.viewmodels.ToolbarViewModelImpl
import org.nortador.sharedui.viewmodels.usecases.BuzzRemoteUseCase
import org.nortador.sharedui.viewmodels.usecases.ChangeRegionUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveWebServerStartedUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenChatBotUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenHelpUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenLoginPage
import org.nortador.sharedui.viewmodels.usecases.OpenLogoutPage
import org.nortador.sharedui.viewmodels.usecases.OpenPrivacyPolicyPage
import org.nortador.sharedui.viewmodels.usecases.OpenSupportInformationPage
import org.nortador.sharedui.viewmodels.usecases.OpenTeacherToolkitPage
import org.nortador.sharedui.viewmodels.usecases.OpenTermsAndConditionsPage
import org.nortador.sharedui.viewmodels.usecases.QuitAppRequestUseCase

/**
 * Function2<Scope, ParametersHolder, T> has the same shape as Koin's definition type
 * Scope.(ParametersHolder) -> T, so this object can be passed wherever a definition lambda is
 * expected.
 */
internal object ToolbarViewModelFactory :
    Function2<Scope, ParametersHolder, ToolbarViewModelImpl> {
    /**
     * Koin's scope.get throws when a requested type has no definition, so the view model is built
     * only if all fourteen lookups succeed.
     */
    override fun invoke(scope: Scope, params: ParametersHolder): ToolbarViewModelImpl {
        // These arguments are positional, so their order must follow the constructor's parameter
        // order. The CoroutineScope is chosen by the "viewModelScope" qualifier rather than by
        // type alone.
        return ToolbarViewModelImpl(
            scope.get<OpenChatBotUseCase>(),
            scope.get<OpenHelpUseCase>(),
            scope.get<BuzzRemoteUseCase>(),
            scope.get<ObserveLoginStateUseCase>(),
            scope.get<ObserveWebServerStartedUseCase>(),
            scope.get<OpenLoginPage>(),
            scope.get<OpenLogoutPage>(),
            scope.get<OpenTeacherToolkitPage>(),
            scope.get<OpenTermsAndConditionsPage>(),
            scope.get<OpenPrivacyPolicyPage>(),
            scope.get<OpenSupportInformationPage>(),
            scope.get<QuitAppRequestUseCase>(),
            scope.get<ChangeRegionUseCase>(),
            scope.get<CoroutineScope>(qualifier = named("viewModelScope")),
        )
    }
}
