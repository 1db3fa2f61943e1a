/*
 * Builds the Koin module that wires the desktop app's speech sessions, core SDK client and sound
 * helpers, picking implementations by host OS. The speech session manager gathers key event,
 * localization, microphone permission and dongle connection flows, and gets the client core
 * through a lambda that casts it to PrimaryClientCore. The ClientCore singleton reads stored
 * device data and the persisted product type, then builds either a primary or a secondary core.
 * The secondary core starts connecting as soon as it is built. The sound, mute and volume helpers
 * are singletons, so each helper wraps one shared controller.
 */
package org.nortador.desktopapp

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import mu.KotlinLogging
import org.koin.dsl.module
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
import org.nortador.desktopapp.ptt.DefaultAudioStreamAdapter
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

val desktopAppModule = module {

    single<SpeechSessionManager> {
        val keyEventPropagator = get<KeyEventProcessor>().keyEventPropagator
        val localizationContextFlow = get<LocalizationService>().localizationContextFlow
        // Windows gets a new WASAPI adapter for this singleton, while macOS and Linux share the
        // DefaultAudioStreamAdapter object.
        val audioStreamAdapter = when (HostOS.hostOs) {
            OS.MacOS -> DefaultAudioStreamAdapter
            OS.Windows -> WASAPIAudioStreamAdapter()
            OS.Linux -> DefaultAudioStreamAdapter
        }
        val recordAudioPermissionFlow = get<ObserveMicrophonePermissionsStateUseCase>().hasRecordPermissions
        val connectionFlow = get<DongleState>().isConnected
        val observeTranscriptionModeUseCase = get<ObserveTranscriptionModeUseCase>()
        val remoteConfig = get<RemoteConfig>()

        // The client core is passed as a lambda, so it is resolved only when the manager calls it
        // and not while this singleton is built. The cast throws ClassCastException if the stored
        // product type produced a secondary core.
        SpeechSessionManager(
            { get<ClientCore>() as PrimaryClientCore },
            keyEventPropagator,
            localizationContextFlow,
            audioStreamAdapter,
            connectionFlow,
            recordAudioPermissionFlow,
            observeTranscriptionModeUseCase,
            remoteConfig
        )
    }

    // Current used ClientCore
    single<ClientCore> {
        // The catch rethrows every Throwable unchanged, so a missing dependency or an unsupported
        // product type reaches whoever first asked for ClientCore.
        try {
            val logger = KotlinLogging.logger {}
            val deviceDataDao = get<DeviceDataDao>()
            val deviceInfo = deviceDataDao.get()
            val localConfig = get<StageConfig>()
            val authProvider = get<AuthProvider>()
            val agentRepository = get<AgentRepository>()
            val authRequestBuilder = get<suspend RequestBuilder.() -> Unit>()
            // distinctUntilChanged drops a key event equal to the one just before it. The map
            // returns each value unchanged.
            val keyEventStream = get<KeyEventProcessor>().keyEventPropagator.distinctUntilChanged().map { it }

            // Both IDs come from the DeviceDataDao record read above and are logged only at debug
            // level.
            logger.debug { "Device ID for this client: ${deviceInfo.deviceId}" }
            logger.debug { "Generated alternate ID: ${deviceInfo.alternateId}" }

            val persistentConfigDao = get<PersistentConfigDao>()
            val persistentConfig = persistentConfigDao.get()

            // getOrDefault turns the stored, possibly unset, product type into a ProductType. Only
            // SOLO and NEMO build a core, and any other type throws with its uiText in the
            // message.
            when (val productType = getOrDefault(persistentConfig.productType)) {
                ProductType.SOLO -> {
                    // The primary core is the only branch that also gets the backend app name, the
                    // app version and the localization flow.
                    Nortador.primary(
                        hostOs = HostOS.hostOs.id.uppercase(),
                        deviceName = localConfig.applicationConfig.deviceName,
                        appName = localConfig.applicationConfig.appNameForBackend,
                        appVersion = localConfig.applicationConfig.appVersion,
                        auth = authProvider.authStream,
                        deviceId = deviceInfo.deviceId,
                        alternateId = deviceInfo.alternateId,
                        webAgentRouter = get(),
                        agents = agentRepository.agentStream,
                        primaryAgent = agentRepository.foregroundAgentStream,
                        keyboardEvents = keyEventStream,
                        analyticsLogger = get(),
                        localizationContextFlow = get<LocalizationService>().localizationContextFlow
                    )
                }
                ProductType.NEMO -> {
                    // The secondary core also takes the peer ID stream. It reads StageConfig,
                    // AuthProvider and AgentRepository again through get() instead of using the
                    // values fetched above.
                    Nortador.secondary(
                        hostOs = HostOS.hostOs.id.uppercase(),
                        deviceName = get<StageConfig>().applicationConfig.deviceName,
                        auth = get<AuthProvider>().authStream,
                        deviceId = deviceInfo.deviceId,
                        alternateId = deviceInfo.alternateId,
                        peerId = get<PeerIdProvider>().peerIdStream,
                        webAgentRouter = get(),
                        agents = get<AgentRepository>().agentStream,
                        primaryAgent = get<AgentRepository>().foregroundAgentStream,
                        keyboardEvents = keyEventStream,
                        analyticsLogger = get(),
                    ).also {
                        // connect runs in a coroutine launched on the core itself and uses the
                        // injected auth request builder. Building the singleton therefore returns
                        // without waiting for the connection.
                        it.launch {
                            it.connect(authRequestBuilder)
                        }
                    }
                }
                else -> throw Exception("CoreSDK cannot be instantiated with ${productType.uiText}")
            }
        } catch (exception: Throwable) {
            throw exception
        }

    }

    // Helpers
    single<SoundEffectPlayer> {
        when (HostOS.hostOs) {
            OS.MacOS -> DefaultSoundEffectPlayer()
            // The default player is wrapped in lazy, so it is created only if the Windows player
            // reads it.
            OS.Windows -> WindowsSoundEffectPlayer(lazy { DefaultSoundEffectPlayer() })
            OS.Linux -> DefaultSoundEffectPlayer()
        }
    }

    // macOS uses the JVM mute controller, while Windows and Linux share the controller held by
    // NativeMuteControllerProvider.
    single<NativeMuteController> {
        when (HostOS.hostOs) {
            OS.MacOS -> JVMMuteController()
            OS.Windows -> NativeMuteControllerProvider.nativeMuteController
            OS.Linux -> NativeMuteControllerProvider.nativeMuteController
        }
    }
    // Every OS uses the same provider-held volume controller, with no host OS check.
    single<NativeVolumeController> {
        NativeSystemVolumeControllerProvider.nativeVolumeController
    }

    // Each helper resolves its controller from the matching singleton above, so both helpers act
    // on the same controller instance as the rest of the app.
    single<VolumeStreamHelper> { VolumeStreamHelper(nativeVolumeController = get()) }
    single<MuteStreamHelper> { MuteStreamHelper(nativeMuteController = get()) }
}
