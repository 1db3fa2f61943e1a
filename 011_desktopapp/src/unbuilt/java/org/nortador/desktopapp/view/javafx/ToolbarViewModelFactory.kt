/*
 * Builds a ToolbarViewModelImpl by pulling eleven use cases and page openers out of a Koin scope,
 * plus the coroutine scope bound under the viewModelScope qualifier. It passes them all straight
 * to the constructor. The object's shape, a function of Scope and ParametersHolder, matches a Koin
 * definition, so it can stand in for a definition lambda.
 */
package org.nortador.desktopapp.view.javafx

import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.nortador.sharedui.viewmodels.ToolbarViewModelImpl
import org.nortador.sharedui.viewmodels.usecases.BuzzRemoteUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveWebServerStartedUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenChatBotUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenHelpUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenLoginPage
import org.nortador.sharedui.viewmodels.usecases.OpenLogoutPage
import org.nortador.sharedui.viewmodels.usecases.OpenPrivacyPolicyPage
import org.nortador.sharedui.viewmodels.usecases.OpenSupportInformationPage
import org.nortador.sharedui.viewmodels.usecases.OpenTermsAndConditionsPage
import org.nortador.sharedui.viewmodels.usecases.QuitAppRequestUseCase

private object ToolbarViewModelFactory : (Scope, ParametersHolder) -> ToolbarViewModelImpl {
    override fun invoke(koin: Scope, params: ParametersHolder): ToolbarViewModelImpl {
        // Each lookup is by type only, and Koin's get throws when the scope has no matching
        // definition, so all eleven types must be registered before this factory runs.
        val ocbuc: OpenChatBotUseCase = koin.get()
        val ohuc: OpenHelpUseCase = koin.get()
        val bruc: BuzzRemoteUseCase = koin.get()
        val olsuc: ObserveLoginStateUseCase = koin.get()
        val owssuc: ObserveWebServerStartedUseCase = koin.get()
        val olp: OpenLoginPage = koin.get()
        val olop: OpenLogoutPage = koin.get()
        val otcp: OpenTermsAndConditionsPage = koin.get()
        val oppp: OpenPrivacyPolicyPage = koin.get()
        val ousip: OpenSupportInformationPage = koin.get()
        val qaruc: QuitAppRequestUseCase = koin.get()

        // Arguments are positional, so their order must track ToolbarViewModelImpl's constructor
        // exactly; the coroutine scope goes last and is looked up by qualifier.
        return ToolbarViewModelImpl(ocbuc, ohuc, bruc, olsuc, owssuc, olp, olop, otcp, oppp, ousip, qaruc, koin.get(named("viewModelScope")))
    }
}
