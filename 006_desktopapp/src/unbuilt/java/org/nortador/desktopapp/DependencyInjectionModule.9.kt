/*
 * Builds platform-dependent audio, speech and core-SDK objects, pulling each collaborator from a
 * Koin Scope with scope.get(). Every factory takes a Scope and a ParametersHolder, but none of
 * these bodies read the parameters. Implementations are chosen either by HostOS.hostOs or by the
 * product type stored in the persistent config. The client core is built from stored device data,
 * stage config, auth and agent streams and a de-duplicated key-event flow. The speech session
 * manager receives that core through a lambda rather than as an instance.
 */
package org.nortador.desktopapp

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import mu.KotlinLogging
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.core.ClientCore
import org.nortador.core.Nortador
import org.nortador.core.PrimaryClientCore
import org.nortador.core.cloudclient.RequestBuilder
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.config.remote.RemoteConfig
import org.nortador.desktopapp.coresdk.agent.AgentRepository
import org.nortador.desktopapp.coresdk.auth.AuthProvider
import org.nortador.desktopapp.coresdk.peer.PeerIdProvider
import org.nortador.desktopapp.coresdk.rcu.KeyEventProcessor
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.ptt.AudioStreamAdapter
import org.nortador.desktopapp.ptt.DefaultAudioStreamAdapter
import org.nortador.desktopapp.ptt.SpeechListenerLocator
import org.nortador.desktopapp.ptt.SpeechSessionManager
import org.nortador.desktopapp.ptt.WASAPIAudioStreamAdapter
import org.nortador.desktopapp.service.localization.LocalizationService
import org.nortador.desktopapp.sound.mute.MuteStreamHelper
import org.nortador.desktopapp.sound.mute.platform.JVMMuteController
import org.nortador.desktopapp.sound.sound_effect.DefaultSoundEffectPlayer
import org.nortador.desktopapp.sound.sound_effect.SoundEffectPlayer
import org.nortador.desktopapp.sound.sound_effect.WindowsSoundEffectPlayer
import org.nortador.desktopapp.sound.volume.VolumeStreamHelper
import org.nortador.desktopapp.state.DongleState
import org.nortador.desktopapp.storage.DeviceDataDao
import org.nortador.desktopapp.storage.PersistentConfigDao
import org.nortador.desktopapp.storage.ProductType
import org.nortador.desktopapp.storage.getOrDefault
import org.nortador.native_audio_controller.NativeMuteController
import org.nortador.native_audio_controller.NativeMuteControllerProvider
import org.nortador.native_audio_controller.NativeSystemVolumeControllerProvider
import org.nortador.native_audio_controller.NativeVolumeController
import org.nortador.sharedui.viewmodels.usecases.ObserveMicrophonePermissionsStateUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveTranscriptionModeUseCase

/**
 * Collects flows from scope-resolved services and passes them to a new SpeechSessionManager. Every
 * lookup happens once, at creation time, except the ClientCore. The core is wrapped in a lambda,
 * so it is resolved only when the manager invokes that lambda. The cast in that lambda throws
 * ClassCastException if the resolved core is not a PrimaryClientCore.
 */
private fun createSpeechSessionManager(scope: Scope, parameters: ParametersHolder): SpeechSessionManager {
    val keyEventProcessor: KeyEventProcessor = scope.get()
    val keyEventPropagator = keyEventProcessor.keyEventPropagator
    val localizationService: LocalizationService = scope.get()
    val localizationStateFlow = localizationService.localizationContextFlow
    // On Windows each call creates a new WASAPIAudioStreamAdapter; every other system shares the
    // single DefaultAudioStreamAdapter value.
    val audioStreamAdapter: AudioStreamAdapter = when (HostOS.hostOs) {
        OS.Windows -> WASAPIAudioStreamAdapter()
        else -> DefaultAudioStreamAdapter
    }
    val observeMicrophonePermissionsHandler = scope.get<ObserveMicrophonePermissionsStateUseCase>()
    val microPhonePermissionsFlow = observeMicrophonePermissionsHandler.hasRecordPermissions
    val dongleState = scope.get<DongleState>()
    // isConnected() is called only here, so the manager keeps the flow returned at construction.
    val deviceStateFlow = dongleState.isConnected()
    val observeTranscriptionModeHandler = scope.get<ObserveTranscriptionModeUseCase>()
    val remoteConfig = scope.get<RemoteConfig>()
    val speechInputListenLocator = scope.get<SpeechListenerLocator>()
    return SpeechSessionManager(
        coreSdkAccess = { scope.get<ClientCore>() as PrimaryClientCore },
        keyEventPropagator = keyEventPropagator,
        localizationStateFlow = localizationStateFlow,
        audioStreamAdapter = audioStreamAdapter,
        deviceStateFlow = deviceStateFlow,
        microPhonePermissionsFlow = microPhonePermissionsFlow,
        observeTranscriptionModeHandler = observeTranscriptionModeHandler,
        remoteConfig = remoteConfig,
        speechInputListenLocator = speechInputListenLocator
    )
}

/**
 * Returns a primary core for SOLO and a secondary core for NEMO, both fed the same device
 * identifiers and key-event flow. Any other product type throws, so resolving ClientCore fails for
 * those products.
 */
private fun createClientCore(scope: Scope, parameters: ParametersHolder): ClientCore {
    val logger = KotlinLogging.logger {}
    val deviceDataDao: DeviceDataDao = scope.get()
    // Device data is read once and reused in both branches; deviceId is passed as deviceId and
    // alternateId as msisdn.
    val deviceInfo = deviceDataDao.get()

    val config: StageConfig = scope.get()
    val authProvider: AuthProvider = scope.get()
    val agentRepository: AgentRepository = scope.get()
    val requestBuilder = scope.get<suspend RequestBuilder.() -> Unit>()

    val keyEventProcessor: KeyEventProcessor = scope.get()
    // distinctUntilChanged drops consecutive equal events. If the same key event is emitted twice
    // in a row, the core sees it once; a different event in between lets it through again.
    val keyEventPropagator = keyEventProcessor.keyEventPropagator.distinctUntilChanged()
    // Each surviving event is converted to the core's own key-event type before either core
    // collects it.
    val mappedKeyEventFlow = keyEventPropagator.map { keyEvent -> keyEvent.toCoreKeyEvent() }
    // The lambda form of the logger builds these strings only when debug logging is enabled.
    logger.debug { "Device ID for this client: ${deviceInfo.deviceId}" }
    logger.debug { "Generated alternate ID: ${deviceInfo.alternateId}" }

    val persistentConfigDao: PersistentConfigDao = scope.get()
    // The product type from the persisted config decides which core is built, passing through
    // getOrDefault first.
    val productType = persistentConfigDao.get().productType.getOrDefault()
    return when (productType) {
        ProductType.SOLO -> {
            // The primary core is the only one given the app name, app version and the
            // localization context stream; requestBuilder is not used on this path.
            Nortador.primary(
                agentSdkType = HostOS.hostOs.id.uppercase(),
                deviceOem = config.applicationConfig.deviceName,
                deviceModel = config.applicationConfig.appNameForBackend,
                appVersion = config.applicationConfig.appVersion,
                authStateFlow = authProvider.authStream,
                deviceId = deviceInfo.deviceId,
                msisdn = deviceInfo.alternateId,
                webAgentRouter = scope.get(),
                agentStream = agentRepository.agentStream,
                foregroundAgentStream = agentRepository.foregroundAgentStream,
                mappedKeyEventFlow = mappedKeyEventFlow,
                analyticsLogger = scope.get(),
                localizationContextStream = scope.get<LocalizationService>().localizationContextFlow
            )
        }
        // The secondary core takes a peer-id stream instead of the app name, version and
        // localization stream. It resolves config, auth and agents from the scope directly, not
        // through the locals above.
        ProductType.NEMO -> {
            Nortador.secondary(
                agentSdkType = HostOS.hostOs.id.uppercase(),
                deviceOem = scope.get<StageConfig>().applicationConfig.deviceName,
                authStateFlow = scope.get<AuthProvider>().authStream,
                deviceId = deviceInfo.deviceId,
                msisdn = deviceInfo.alternateId,
                peerIdStream = scope.get<PeerIdProvider>().peerIdStream,
                webAgentRouter = scope.get(),
                agentStream = scope.get<AgentRepository>().agentStream,
                foregroundAgentStream = scope.get<AgentRepository>().foregroundAgentStream,
                mappedKeyEventFlow = mappedKeyEventFlow,
                analyticsLogger = scope.get()
            ).apply {
                // The secondary core connects within its own coroutine scope
                launch {
                    // connect is launched, not awaited, so this factory returns the core before
                    // the connection completes. This is the only use of requestBuilder.
                    connect(requestBuilder)
                }
            }
        }
        else -> throw Exception("CoreSDK cannot be instantiated with ${productType.uiText}")
    }
}

/**
 * On Windows the default player is wrapped in lazy, so it is constructed only if
 * WindowsSoundEffectPlayer reads that value. Other systems use a DefaultSoundEffectPlayer
 * directly.
 */
private fun createSoundEffectPlayer(scope: Scope, parameters: ParametersHolder): SoundEffectPlayer {
    return when (HostOS.hostOs) {
        OS.Windows -> WindowsSoundEffectPlayer(lazy { DefaultSoundEffectPlayer() })
        else -> DefaultSoundEffectPlayer()
    }
}

/*Provide Native Mute Controller. Platform dependent.*/
private fun createNativeMuteController(scope: Scope, parameters: ParametersHolder): NativeMuteController {
    return when (HostOS.hostOs) {
        // Linux gets a JVMMuteController; Windows, macOS and any other system get the provider's
        // nativeMuteController.
        OS.Linux -> JVMMuteController()
        else ->NativeMuteControllerProvider.nativeMuteController
    }
}

/*Provide Native Volume Controller.*/
private fun createNativeVolumeController(scope: Scope, parameters: ParametersHolder): NativeVolumeController {
    // Unlike the mute controller, the volume controller comes from the provider on every OS.
    return NativeSystemVolumeControllerProvider.nativeVolumeController
}

/*Provide VolumeStreamHelper backed by the NativeVolumeController*/
private fun createVolumeStreamHelper(scope: Scope, parameters: ParametersHolder): VolumeStreamHelper {
    // The type argument of scope.get() is inferred from the constructor parameter, so this looks
    // up a NativeVolumeController in the scope.
    return VolumeStreamHelper(nativeVolumeController = scope.get())
}

/*Provide MuteStreamHelper backed by the NativeMuteController*/
private fun createMuteStreamHelper(scope: Scope, parameters: ParametersHolder): MuteStreamHelper {
    // scope.get() is inferred here as a NativeMuteController lookup, so the helper uses whichever
    // controller the scope supplies.
    return MuteStreamHelper(nativeMuteController = scope.get())
}
