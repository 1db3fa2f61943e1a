/*
 * Builds the avatar view model from a Koin scope. The object is a function from Scope and
 * ParametersHolder, the same shape as Koin's definition lambda, so it can be used wherever such a
 * lambda is expected. One call resolves each use case, the avatar state manager, the restart
 * service and a named coroutine scope from the scope. It turns the restart service into a function
 * value and passes everything by position to AvatarViewModelImpl.
 */
package org.nortador.desktopapp.view.javafx

import kotlinx.coroutines.CoroutineScope
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.nortador.desktopapp.service.RestartFunction
import org.nortador.sharedui.avatarmanager.BaseAvatarStateManager
import org.nortador.sharedui.viewmodels.AvatarViewModel
import org.nortador.sharedui.viewmodels.AvatarViewModelImpl
import org.nortador.sharedui.viewmodels.usecases.AccessibilityPermissionsRestartReminderUseCase
import org.nortador.sharedui.viewmodels.usecases.ApplicationUpdatedUseCase
import org.nortador.sharedui.viewmodels.usecases.DuckUseCase
import org.nortador.sharedui.viewmodels.usecases.FirmwareUpdatedUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveCoreRenderRequestsUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveFeedbackUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveListeningUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveMacOsStartupItemNotificationUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveRCUConnectionCheckUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveRCUEventsUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveReminderUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveTextToSpeechRequestUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveUserInputErrorEvents
import org.nortador.sharedui.viewmodels.usecases.ObserveUserTranscriptionUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenInstallDriver
import org.nortador.sharedui.viewmodels.usecases.OpenLoginPage
import org.nortador.sharedui.viewmodels.usecases.OpenReminderLink
import org.nortador.sharedui.viewmodels.usecases.PlayChimeUseCase

@Suppress("FunctionName")
object AvatarViewModelDefinition : Function2<Scope, ParametersHolder, AvatarViewModel> {
    /**
     * The declared return type is the AvatarViewModel interface, so a Koin registration that
     * infers its type from this object binds the interface rather than AvatarViewModelImpl.
     */
    override fun invoke(scope: Scope, params: ParametersHolder): AvatarViewModel {
        // Dependencies are resolved in this order, independent of the constructor's parameter order
        val viewModelScope = scope.get<CoroutineScope>(named("viewModelScope"))
        // Lookups run top to bottom, so the first type that has no definition in the scope makes
        // get throw, and none of the later lookups happen.
        val observeUserTranscriptionUseCase = scope.get<ObserveUserTranscriptionUseCase>()
        val observeListeningUseCase = scope.get<ObserveListeningUseCase>()
        val observeRcuEventsUseCase = scope.get<ObserveRCUEventsUseCase>()
        val observeCoreRenderRequestsUseCase = scope.get<ObserveCoreRenderRequestsUseCase>()
        val observeTextToSpeechRequestUseCase = scope.get<ObserveTextToSpeechRequestUseCase>()
        val observeReminderUseCase = scope.get<ObserveReminderUseCase>()
        val observeFeedbackUseCase = scope.get<ObserveFeedbackUseCase>()
        val observeUserInputErrorEvents = scope.get<ObserveUserInputErrorEvents>()
        val playChimeUseCase = scope.get<PlayChimeUseCase>()
        val baseAvatarStateManager = scope.get<BaseAvatarStateManager>()
        val applicationUpdatedUseCase = scope.get<ApplicationUpdatedUseCase>()
        val observeRcuConnectionCheckUseCase = scope.get<ObserveRCUConnectionCheckUseCase>()
        val accessibilityPermissionsRestartReminderUseCase = scope.get<AccessibilityPermissionsRestartReminderUseCase>()
        val observeMacOsStartupItemNotificationUseCase = scope.get<ObserveMacOsStartupItemNotificationUseCase>()
        val observeLoginStateUseCase = scope.get<ObserveLoginStateUseCase>()
        val duckUseCase = scope.get<DuckUseCase>()
        val openLoginPage = scope.get<OpenLoginPage>()
        val openInstallDriver = scope.get<OpenInstallDriver>()
        val firmwareUpdatedUseCase = scope.get<FirmwareUpdatedUseCase>()
        val openReminderLink = scope.get<OpenReminderLink>()
        // Bound reference handed to the view model as a plain () -> Unit
        val restartFunction = scope.get<RestartFunction>()::invoke
        // Arguments go by position, so this list must follow the constructor's parameter order,
        // not the lookup order above. For example, observeRcuEventsUseCase is fetched third but
        // passed second, and viewModelScope is fetched first but passed last. The restart function
        // is resolved from the scope before this call, so a missing RestartFunction fails at
        // construction rather than later, when the view model invokes it.
        return AvatarViewModelImpl(
            observeUserTranscriptionUseCase,
            observeRcuEventsUseCase,
            observeListeningUseCase,
            observeCoreRenderRequestsUseCase,
            observeTextToSpeechRequestUseCase,
            observeReminderUseCase,
            observeFeedbackUseCase,
            observeUserInputErrorEvents,
            accessibilityPermissionsRestartReminderUseCase,
            observeMacOsStartupItemNotificationUseCase,
            observeLoginStateUseCase,
            playChimeUseCase,
            duckUseCase,
            openLoginPage,
            openInstallDriver,
            openReminderLink,
            restartFunction,
            baseAvatarStateManager,
            applicationUpdatedUseCase,
            observeRcuConnectionCheckUseCase,
            firmwareUpdatedUseCase,
            viewModelScope,
        )
    }
}
