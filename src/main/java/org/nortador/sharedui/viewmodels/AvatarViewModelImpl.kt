package org.nortador.sharedui.viewmodels

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import org.nortador.sharedui.avatarmanager.BaseAvatarStateManager
import org.nortador.sharedui.avatarmanager.events.BaseAvatarEvent
import org.nortador.sharedui.avatarmanager.events.SoloAvatarEvent
import org.nortador.sharedui.avatarmanager.statedata.AvatarStateData
import org.nortador.sharedui.utils.BaseViewModelImpl
import org.nortador.sharedui.viewmodels.usecases.AccessibilityPermissionsRestartReminderUseCase
import org.nortador.sharedui.viewmodels.usecases.ApplicationUpdateAvailableUseCase
import org.nortador.sharedui.viewmodels.usecases.ApplicationUpdatedUseCase
import org.nortador.sharedui.viewmodels.usecases.ChangeRegionUseCase
import org.nortador.sharedui.viewmodels.usecases.CopyScreenCaptureText
import org.nortador.sharedui.viewmodels.usecases.DuckUseCase
import org.nortador.sharedui.viewmodels.usecases.FirmwareUpdatedUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveCoreRenderRequestsUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveFeedbackUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveListeningUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveLocalServerErrors
import org.nortador.sharedui.viewmodels.usecases.ObserveLoginStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveMacOsStartupItemNotificationUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveRCUConnectionCheckUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveRCUEventsUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveRestartErrorUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveTextToSpeechRequestUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveTranscriptionRenderUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveUserInputErrorEvents
import org.nortador.sharedui.viewmodels.usecases.ObserveUserTranscriptionUseCase
import org.nortador.sharedui.viewmodels.usecases.OpenInstallDriver
import org.nortador.sharedui.viewmodels.usecases.OpenLoginPage
import org.nortador.sharedui.viewmodels.usecases.OpenScreenCaptureSearch
import org.nortador.sharedui.viewmodels.usecases.PlayChimeUseCase
import org.nortador.sharedui.viewmodels.usecases.ScreenCaptureUseCase
import org.nortador.sharedui.viewmodels.usecases.StatusDiagnosticEvents

/**
 * Turns what the app observes (speech, replies, remote buttons, updates, errors) into avatar events
 * and hands them to the state machine, whose state it exposes.
 */
class AvatarViewModelImpl(
    viewModelScope: CoroutineScope,
    observeUserTranscriptionUseCase: ObserveUserTranscriptionUseCase,
    observeListeningUseCase: ObserveListeningUseCase,
    observeRCUEventsUseCase: ObserveRCUEventsUseCase,
    observeCoreRenderRequestsUseCase: ObserveCoreRenderRequestsUseCase,
    observeTextToSpeechRequestUseCase: ObserveTextToSpeechRequestUseCase,
    observeFeedbackUseCase: ObserveFeedbackUseCase,
    observeUserInputErrorEvents: ObserveUserInputErrorEvents,
    internal val playChimeUseCase: PlayChimeUseCase,
    private val avatarStateManager: BaseAvatarStateManager,
    applicationUpdatedUseCase: ApplicationUpdatedUseCase,
    applicationUpdateAvailableUseCase: ApplicationUpdateAvailableUseCase,
    observeRCUConnectionCheckUseCase: ObserveRCUConnectionCheckUseCase,
    accessibilityPermissionsRestartReminderUseCase: AccessibilityPermissionsRestartReminderUseCase,
    observeRestartErrorUseCase: ObserveRestartErrorUseCase,
    observeMacOsStartupItemNotificationUseCase: ObserveMacOsStartupItemNotificationUseCase,
    observeLoginStateUseCase: ObserveLoginStateUseCase,
    internal val duckUseCase: DuckUseCase,
    openLoginPage: OpenLoginPage,
    internal val openInstallDriver: OpenInstallDriver,
    firmwareUpdatedUseCase: FirmwareUpdatedUseCase,
    internal val changeRegionUseCase: ChangeRegionUseCase,
    internal val restartFunction: () -> Unit,
    statusDiagnosticEvents: StatusDiagnosticEvents,
    observeLocalServerErrors: ObserveLocalServerErrors,
    observeTranscriptionRenderUseCase: ObserveTranscriptionRenderUseCase,
    screenCaptureUseCase: ScreenCaptureUseCase,
    internal val copyScreenCaptureText: CopyScreenCaptureText,
    internal val openScreenCaptureSearch: OpenScreenCaptureSearch,
) : BaseViewModelImpl(viewModelScope), AvatarViewModel {

    internal val observeLoginState = observeLoginStateUseCase

    override val avatarState: StateFlow<AvatarStateData> = avatarStateManager.avatarStateData

    init {
        val restartFailed = SoloAvatarEvent.AccessibilityPermissionsRestartReminder(show = true, errorRestarting = true)
        val restartReminderShow = SoloAvatarEvent.AccessibilityPermissionsRestartReminder(
            show = true, errorRestarting = false,
            onRestartClicked = AccessibilityRestartReminderShowAction(viewModelScope, this, restartFailed),
        )
        val restartReminderHide = SoloAvatarEvent.AccessibilityPermissionsRestartReminder(show = false, errorRestarting = false)
        with(viewModelScope) {
            launch { observeUserTranscriptionUseCase.userTranscription.collect(UserTranscriptCollector(this@AvatarViewModelImpl)) }
            launch { observeListeningUseCase.isListening().distinctUntilChanged().collect(ListeningStateCollector(this@AvatarViewModelImpl)) }
            launch {
                observeRCUEventsUseCase.rcuEvents.collect(
                    RcuEventCollector(
                        this@AvatarViewModelImpl,
                        SoloAvatarEvent.IgnoredButtonPressedLoggedOut(openLoginPage),
                        SoloAvatarEvent.IgnoredButtonPressedInvalidSubscription,
                    )
                )
            }
            launch { observeCoreRenderRequestsUseCase.coreRenderRequests.collect(RenderEventCollector(this@AvatarViewModelImpl, this)) }
            launch { observeTextToSpeechRequestUseCase.textToSpeechRequests.collect(TextToSpeechRequestCollector(this@AvatarViewModelImpl)) }
            launch { observeFeedbackUseCase.feedbackEvents.collect(FeedbackEventCollector(this@AvatarViewModelImpl)) }
            launch { observeUserInputErrorEvents.events.collect(ErrorNotificationCollector(this@AvatarViewModelImpl)) }
            launch { NotifyUserOfUpdateAction(applicationUpdatedUseCase, this@AvatarViewModelImpl, statusDiagnosticEvents)(this) }
            launch { observeUpdateAvailable(applicationUpdateAvailableUseCase, statusDiagnosticEvents) }
            launch { observeRcuConnectionCheck(observeRCUConnectionCheckUseCase, this) }
            launch {
                accessibilityPermissionsRestartReminderUseCase.notifyUserAccessibilityPermissionsRestartReminder
                    .collect(AccessibilityRestartReminderCollector(this@AvatarViewModelImpl, restartReminderShow, restartReminderHide))
            }
            launch { observeRestartErrorUseCase.notifyRestartError.collect { onAvatarEvent(SoloAvatarEvent.RestartErrorMessage) } }
            launch { observeMacOsStartupItemNotificationUseCase.isShown.collect(MacOsStartupItemCollector(this@AvatarViewModelImpl)) }
            launch { collectFirmwareUpdateNotifications(this@AvatarViewModelImpl, statusDiagnosticEvents, firmwareUpdatedUseCase) }
            launch { collectSoloAvatarEvents(this@AvatarViewModelImpl, statusDiagnosticEvents, firmwareUpdatedUseCase) }
            launch { collectLocalServerErrors(observeLocalServerErrors) }
            // Transcription mode hints carry no request id, so they show like a reply the user did
            // not ask for.
            launch {
                observeTranscriptionRenderUseCase.events.collect { event ->
                    (event.richText ?: event.notesTranscriptionModeState)?.let { onAvatarEvent(BaseAvatarEvent.CloudResponseReceived(it)) }
                }
            }
            launch { observeTranscriptionRenderUseCase.errors.collect { onAvatarEvent(BaseAvatarEvent.CloudErrorResponseReceived(it.message, it.requestId)) } }
            launch { screenCaptureUseCase.screenCaptureEvent.collect(ScreenCaptureResultCollector(this@AvatarViewModelImpl)) }
        }
    }

    override fun onAvatarEvent(event: BaseAvatarEvent) = avatarStateManager.onEvent(event)

    override fun onXioBallClick() = onAvatarEvent(BaseAvatarEvent.XioBallPressed)

    override fun onDisambiguationEscapeClick() = onAvatarEvent(BaseAvatarEvent.BackButtonPressed)

    override fun onErrorCloseClicked(errorId: Long) = onAvatarEvent(BaseAvatarEvent.ClearErrorIdRequestReceived(errorId))
}
