/*
 * Builds the Koin module that registers the desktop app's core SDK client, speech session manager,
 * sound effect player, mute and volume control and a few personality and timer services as
 * singletons. The ClientCore definition reads the persisted product type and builds either a
 * primary or a secondary core. Both kinds are fed the same device IDs, auth stream, agent streams
 * and deduplicated key events. SpeechSessionManager looks up ClientCore through a lambda and casts
 * it to PrimaryClientCore. Audio adapters, the sound player and the mute controller are chosen by
 * host OS, and AudioStreamController combines helpers built on the native controllers registered
 * here.
 */
package org.nortador.desktopapp

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import mu.KotlinLogging
import org.koin.core.qualifier.named
import org.koin.dsl.module
import org.nortador.core.ClientCore
import org.nortador.core.Nortador
import org.nortador.core.PrimaryClientCore
import org.nortador.core.SecondaryClientCore
import org.nortador.core.spacecontextservice.model.LocalizationContext
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.agent.AgentRepository
import org.nortador.desktopapp.coresdk.agent.impl.PersonalityAgent
import org.nortador.desktopapp.coresdk.auth.AuthProvider
import org.nortador.desktopapp.coresdk.peer.PeerIdProvider
import org.nortador.desktopapp.coresdk.rcu.KeyEventProcessor
import org.nortador.desktopapp.http.impl.NortadorRestServicesClient
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.personality.DateTimeProvider
import org.nortador.desktopapp.personality.GetDateTimeUtterance
import org.nortador.desktopapp.ptt.AudioStreamAdapter
import org.nortador.desktopapp.ptt.DefaultAudioStreamAdapter
import org.nortador.desktopapp.ptt.SpeechSessionManager
import org.nortador.desktopapp.ptt.WASAPIAudioStreamAdapter
import org.nortador.desktopapp.sound.AudioStreamController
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
import org.nortador.desktopapp.timer.TimerRingerImpl
import org.nortador.native_audio_controller.NativeMuteControllerProvider
import org.nortador.native_audio_controller.NativeSystemVolumeControllerProvider
import org.nortador.sharedui.viewmodels.usecases.ObserveMicrophonePermissionsStateUseCase

val desktopAppModule = module {
    single<ClientCore> {
        val log = KotlinLogging.logger {}
        val deviceIdService = get<DeviceDataDao>().get()
        val appSettings = get<StageConfig>()
        val authProvider = get<AuthProvider>()
        val agentRepository = get<AgentRepository>()
        // A suspend function registered elsewhere in Koin; only the NEMO branch calls it, passing
        // it the new secondary core.
        val requestBuilder = get<suspend (SecondaryClientCore) -> Unit>()
        // distinctUntilChanged drops a key event equal to the one just before it, so the core
        // never sees the same event twice in a row.
        val keyEventStream = get<KeyEventProcessor>()
            .keyEventPropagator
            .distinctUntilChanged()
            .map { it }


        // These logger lambdas only run when debug logging is enabled.
        log.debug { "Device ID for this client: ${deviceIdService.deviceId}" }
        log.debug { "Generated alternate ID: ${deviceIdService.alternateId}" }
        // The persisted product type picks the core. Any type other than SOLO or NEMO throws, so
        // resolving ClientCore fails for it.
        val productType = get<PersistentConfigDao>().get().productType.getOrDefault()
        when (productType) {
            ProductType.SOLO -> {
                // The localization context is a StateFlow that keeps one value, built once from
                // the language_tag and zone_id named definitions when this single is created.
                // Later language or zone changes don't reach the core through it.
                Nortador.primary(
                    platform = HostOS.hostOs.id.uppercase(),
                    deviceName = appSettings.applicationConfig.deviceName,
                    appName = appSettings.applicationConfig.appNameForBackend,
                    appVersion = appSettings.applicationConfig.appVersion,
                    authProvider = authProvider.authStream,
                    deviceId = deviceIdService.deviceId,
                    alternateId = deviceIdService.alternateId,
                    webAgentRouter = get(),
                    agentProvider = agentRepository.agentStream,
                    activeAgentDefinition = agentRepository.foregroundAgentStream,
                    inputEvent = keyEventStream,
                    analyticsLogger = get(),
                    localizationContextStream = MutableStateFlow(
                        LocalizationContext(
                            languageTag = get(named("language_tag")),
                            timeZone = get(named("zone_id"))
                        )
                    ).asStateFlow(),
                )
            }
            // Unlike the primary core, the secondary core takes a peer ID stream and gets no app
            // name, app version or localization context.
            ProductType.NEMO -> {
                Nortador.secondary(
                    inputEvent = keyEventStream,
                    analyticsLogger = get(),
                    platform = HostOS.hostOs.id.uppercase(),
                    deviceName = get<StageConfig>().applicationConfig.deviceName,
                    deviceId = deviceIdService.deviceId,
                    alternateId = deviceIdService.alternateId,
                    authProvider = get<AuthProvider>().authStream,
                    peerIdProvider = get<PeerIdProvider>().peerIdStream,
                    webAgentRouter = get(),
                    agentProvider = get<AgentRepository>().agentStream,
                    activeAgentDefinition = get<AgentRepository>().foregroundAgentStream,
                ).also {
                    // The request builder runs in the core's own coroutine scope, so this
                    // definition returns the core without waiting for it to finish.
                    it.launch {
                        requestBuilder(it)
                    }
                }
            }
            else -> throw Exception("CoreSDK cannot be instantiated with ${productType.uiText}")
        }
    }

    single {
        val keyEventProcessor: KeyEventProcessor = get()
        val keyEvent = keyEventProcessor.keyEventPropagator
        val language: String = get(named("language_tag"))
        // On Windows each manager gets a new WASAPI adapter. Every other OS uses the single
        // DefaultAudioStreamAdapter object.
        val audioStreamAdapter: AudioStreamAdapter = when (HostOS.hostOs) {
            OS.Windows -> WASAPIAudioStreamAdapter()
            else -> DefaultAudioStreamAdapter
        }
        // The ClientCore lookup sits in a lambda, so building the manager doesn't build the core.
        // The core is only resolved and cast when the manager calls the lambda. The manager gets
        // the raw key propagator, not the deduplicated stream.
        SpeechSessionManager(
            { get<ClientCore>() as PrimaryClientCore },
            keyEvent,
            language,
            audioStreamAdapter,
            get<DongleState>().isConnected,
            get<ObserveMicrophonePermissionsStateUseCase>().hasRecordPermissions,
        )
    }

    single<SoundEffectPlayer> {
        when (HostOS.hostOs) {
            OS.Windows ->
                WindowsSoundEffectPlayer(
                    backupPlayer = lazy {
                        DefaultSoundEffectPlayer()
                    }
                )
            else -> {
                DefaultSoundEffectPlayer()
            }

        }
    }
    single {
        when (HostOS.hostOs) {
            // macOS uses the JVM mute controller. Every other OS uses the shared native mute
            // controller.
            OS.MacOS -> {
                JVMMuteController()
            }
            else -> {
                NativeMuteControllerProvider.nativeMuteController
            }
        }
    }
    single {
        NativeSystemVolumeControllerProvider.nativeVolumeController
    }

    single {
        // This resolves the native volume controller registered just above.
        VolumeStreamHelper(nativeVolumeController = get())
    }
    single {
        // This resolves the OS-specific mute controller registered above.
        MuteStreamHelper(muteController = get())
    }
    single {
        // This single combines the volume and mute helpers, so it needs both native controllers
        // resolvable.
        AudioStreamController(
            volumeStreamHelper = get(),
            muteStreamHelper = get()
        )
    }

    single {
        DateTimeProvider()
    }

    single {
        // Both dependencies are resolved from definitions registered outside this module.
        PersonalityAgent(
            get<GetDateTimeUtterance>(),
            get<NortadorRestServicesClient>(),
        )
    }

    single {
        TimerRingerImpl()
    }
}
