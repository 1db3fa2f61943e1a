/*
 * Private builders on a Koin Scope, each creating one object and filling its constructor arguments
 * from the scope with get(), which takes its type from the matching parameter. The caller passes
 * in the coroutine scopes for the two log layouts. The other builders create their own scopes. The
 * core SDK state handler reads the stored product type when it is built and throws if none is set.
 * The recommendation tracker resolves the transcription-mode use case lazily.
 */
package org.nortador.desktopapp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.core.analytics.AnalyticsContextState
import org.nortador.core.analytics.DefaultAnalyticsLoggerImpl
import org.nortador.desktopapp.coresdk.state.CoreSDKStateHandler
import org.nortador.desktopapp.dataplatform.DataPlatformEventsImpl
import org.nortador.desktopapp.http.InstantHelper
import org.nortador.desktopapp.http.impl.RefreshTokenProviderImpl
import org.nortador.desktopapp.log.layout.AppLogLayout
import org.nortador.desktopapp.log.layout.MetricsLogLayout
import org.nortador.desktopapp.recommendations.RecommendationMetricTrackerImpl
import org.nortador.desktopapp.startup.impl.RestoreStateHook
import org.nortador.desktopapp.state.ProductTypeHandler
import org.nortador.desktopapp.storage.PersistentConfigDao
import org.nortador.desktopapp.storage.ProductType
import org.nortador.desktopapp.storage.getOrDefault
import org.nortador.desktopapp.view.javafx.adapters.ObserveTranscriptionModeUseCaseImpl
import org.nortador.desktopapp.view.javafx.adapters.ObserveUserTranscriptionUseCaseImpl

// Part of the Koin module definitions for the desktop app. This section holds
// the factory functions that build the state handlers, log layouts, analytics
// and token/recommendation helpers, each resolving its dependencies from the scope.

private fun Scope.appLogLayout(
    dispatcherScope: CoroutineScope,
    parameters: ParametersHolder
): AppLogLayout = AppLogLayout(
    dispatcherScope = dispatcherScope,
    clientCore = get(),
    deviceDataDao = get(),
    observeLoginStateUseCase = get(),
    stageConfig = get()
)

/**
 * Takes the same inputs as appLogLayout, minus clientCore. The caller owns the dispatcher scope
 * and its lifetime.
 */
private fun Scope.metricsLogLayout(
    dispatcherScope: CoroutineScope,
    parameters: ParametersHolder
): MetricsLogLayout = MetricsLogLayout(
    dispatcherScope = dispatcherScope,
    deviceDataDao = get(),
    observeLoginStateUseCase = get(),
    stageConfig = get()
)

/**
 * The three positional get() calls take their types from ProductTypeHandler's constructor
 * parameters in order, so this call must match that constructor's parameter order.
 */
private fun Scope.productTypeHandler(parameters: ParametersHolder): ProductTypeHandler =
    ProductTypeHandler(get(), get(), get())


private fun Scope.observeUserTranscriptionUseCase(parameters: ParametersHolder): ObserveUserTranscriptionUseCaseImpl =
    ObserveUserTranscriptionUseCaseImpl(
        clientCore = get()
    )

/**
 * Each build creates a new scope on Dispatchers.Main, so work launched there runs on the UI
 * dispatcher.
 */
private fun Scope.observeTranscriptionModeUseCase(parameters: ParametersHolder): ObserveTranscriptionModeUseCaseImpl =
    ObserveTranscriptionModeUseCaseImpl(
        remoteConfig = get(),
        dispatcherScope = CoroutineScope(Dispatchers.Main)
    )

/**
 * The persisted config is read each time this builder runs, so the product type in effect at that
 * moment picks the branch. SOLO and NEMO build the same handler.
 */
private fun Scope.coreSdkStateHandler(parameters: ParametersHolder): CoreSDKStateHandler =
    when (get<PersistentConfigDao>().get().productType.getOrDefault()) {
        ProductType.SOLO,
        ProductType.NEMO
        -> CoreSDKStateHandler(
            browserAgent = get(),
            authProvider = get(),
            keyEventProcessor = get(),
            persistentConfigDao = get(),
            tokenDataDao = get(),
            clientCore = get(),
            agentRepository = get(),
            annotationsOverlayState = get(),
            extendedTimersBL = get(),
            stageConfig = get(),
            shortcutService = get(),
            localizationService = get(),
            transcriptionService = get()
        ) {
            // This trailing lambda resolves RestoreStateHook only when the handler calls it, not
            // while the handler is being built.
            get<RestoreStateHook>().interruptDelay()
        }
        // An unset product type makes this resolution throw, and the exception reaches whoever
        // requested the handler.
        ProductType.UNDEFINED -> {
            throw Exception("StateHandler cannot be get without setting NEMO or SOLO")
        }
    }

private fun Scope.analyticsContextState(parameters: ParametersHolder): AnalyticsContextState = AnalyticsContextState()

/**
 * Every event logged through this instance is tagged with the fixed applicationId "DesktopApp".
 */
private fun Scope.defaultAnalyticsLogger(parameters: ParametersHolder): DefaultAnalyticsLoggerImpl =
    DefaultAnalyticsLoggerImpl(
        applicationId = "DesktopApp",
        analyticsContext = get()
    )

private fun Scope.dataPlatformEvents(parameters: ParametersHolder): DataPlatformEventsImpl =
    DataPlatformEventsImpl(analyticsLogger = get())

private fun Scope.instantHelper(parameters: ParametersHolder): InstantHelper = InstantHelper(stageConfig = get())

/**
 * No explicit return type, so the registered type is inferred as RefreshTokenProviderImpl.
 */
private fun Scope.refreshTokenProvider(parameters: ParametersHolder) = RefreshTokenProviderImpl(
    tokenDataDao = get(),
    oauth2Helper = get(),
    stateHandler = get(),
    instantHelper = get()
)

/**
 * inject() returns a Lazy, so the transcription-mode use case and its Main scope are created on
 * first use, not with the tracker. The SupervisorJob keeps one failing child coroutine from
 * cancelling its siblings or the scope.
 */
private fun Scope.recommendationMetricTracker(parameters: ParametersHolder): RecommendationMetricTrackerImpl =
    RecommendationMetricTrackerImpl(
        analyticsLogger = get(),
        observeUserTranscriptionUseCase = get(),
        observeTranscriptionModeUseCase = inject(),
        dispatcherScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    )
