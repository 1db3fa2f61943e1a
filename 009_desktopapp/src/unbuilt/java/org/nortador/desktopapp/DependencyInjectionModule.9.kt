/*
 * Builds the Koin module that wires the desktop app's singletons: the personality agent, timer
 * ringing and tickers, the core client SDK, and the sound stack. Each definition is a single, so
 * Koin creates it on first request and reuses it for later get() calls. The ClientCore definition
 * pulls device data, stage config, auth, agent and key-event streams from other definitions, then
 * builds a primary or secondary client depending on the stored product type. Sound objects are
 * chosen per host OS, and AudioStreamController sits on the volume and mute helpers, which take
 * the native controllers.
 */
package org.nortador.desktopapp

import javafx.scene.media.MediaPlayer
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import mu.KotlinLogging
import org.koin.dsl.module
import org.nortador.core.ClientCore
import org.nortador.core.Nortador
import org.nortador.core.cloudclient.RequestBuilder
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.agent.AgentRepository
import org.nortador.desktopapp.coresdk.agent.impl.PersonalityAgent
import org.nortador.desktopapp.coresdk.auth.AuthProvider
import org.nortador.desktopapp.coresdk.peer.PeerIdProvider
import org.nortador.desktopapp.coresdk.rcu.KeyEventProcessor
import org.nortador.desktopapp.extendedtimers.TimerRinger
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.personality.DateTimeProvider
import org.nortador.desktopapp.service.localization.LocalizationService
import org.nortador.desktopapp.sound.AudioStreamController
import org.nortador.desktopapp.sound.mute.MuteStreamHelper
import org.nortador.desktopapp.sound.mute.platform.JVMMuteController
import org.nortador.desktopapp.sound.sound_effect.DefaultSoundEffectPlayer
import org.nortador.desktopapp.sound.sound_effect.SoundEffectPlayer
import org.nortador.desktopapp.sound.sound_effect.WindowsSoundEffectPlayer
import org.nortador.desktopapp.sound.volume.VolumeStreamHelper
import org.nortador.desktopapp.storage.DeviceDataDao
import org.nortador.desktopapp.storage.PersistentConfigDao
import org.nortador.desktopapp.storage.ProductType
import org.nortador.desktopapp.storage.getOrDefault
import org.nortador.native_audio_controller.NativeMuteController
import org.nortador.native_audio_controller.NativeMuteControllerProvider
import org.nortador.native_audio_controller.NativeSystemVolumeControllerProvider
import org.nortador.native_audio_controller.NativeVolumeController
import org.nortador.timers.domain.TickerFactory

internal fun desktopAppModule() = module {

//! ############### Services - Client SDKs and Usual ###############

//**************** Personality
    single {
        DateTimeProvider()
    }

    single {
        PersonalityAgent(
            utteranceProvider = get(),
            servicesClient = get(),
            localizationService = get(),
        )
    }

//! ############### Extended timers  ###############
    single {
        // TimerRinger receives a factory lambda rather than a player; each call of the lambda
        // wraps the given media in a new JavaFX MediaPlayer.
        TimerRinger { media -> MediaPlayer(media) }
    }

    single {
        // The scope is created here with Dispatchers.Default and no parent job, so tickers from
        // the factory run on shared background threads, independent of any caller's scope.
        TickerFactory(scope = CoroutineScope(Dispatchers.Default))
    }
//! ###############################################

// Client SDKs
    single<ClientCore> {
        val logger = KotlinLogging.logger {}
        val deviceInfo = get<DeviceDataDao>().get()
        val config = get<StageConfig>()
        val authProvider = get<AuthProvider>()
        val agentRepository = get<AgentRepository>()
        // The request builder is looked up by its suspend function type; only the NEMO branch uses
        // it, passing it to connect.
        val requestBuilder = get<suspend RequestBuilder.() -> Unit>()
        // distinctUntilChanged drops consecutive equal key events, so an identical repeated key is
        // forwarded once until a different one arrives; map { it } passes values through
        // unchanged.
        val keyEventStream = get<KeyEventProcessor>().keyEventPropagator
            .distinctUntilChanged()
            .map { it }

        // Print out some helpful details for finding our client
        logger.debug { "Device ID for this client: ${deviceInfo.deviceId}" }
        logger.debug { "Generated alternate ID: ${deviceInfo.alternateId}" }

        // The stored product type goes through getOrDefault before the when; any result other than
        // SOLO or NEMO reaches the else branch and throws, so resolving ClientCore fails for it.
        val productType = getOrDefault(get<PersistentConfigDao>().get().productType)

        when (productType) {
            // SOLO builds a primary client that also takes the backend app name, version and
            // localization flow; it is returned without being connected here.
            ProductType.SOLO -> Nortador.primary(
                appName = HostOS.hostOs.id.uppercase(),
                displayName = config.applicationConfig.deviceName,
                appNameForBackend = config.applicationConfig.appNameForBackend,
                version = config.applicationConfig.appVersion,
                authProvider = authProvider.authStream,
                deviceId = deviceInfo.deviceId,
                alternateId = deviceInfo.alternateId,
                webRouter = get(),
                agentStream = agentRepository.agentStream,
                foregroundAgentStream = agentRepository.foregroundAgentStream,
                customKeyEventStream = keyEventStream,
                analyticsLogger = get(),
                localizationProvider = get<LocalizationService>().localizationContextFlow
            )
            // NEMO builds a secondary client that additionally needs the peer id stream and has no
            // version or localization arguments.
            ProductType.NEMO -> Nortador.secondary(
                appName = HostOS.hostOs.id.uppercase(),
                displayName = get<StageConfig>().applicationConfig.deviceName,
                authProvider = get<AuthProvider>().authStream,
                deviceId = deviceInfo.deviceId,
                alternateId = deviceInfo.alternateId,
                peerIdProvider = get<PeerIdProvider>().peerIdStream,
                webRouter = get(),
                agentStream = get<AgentRepository>().agentStream,
                foregroundAgentStream = get<AgentRepository>().foregroundAgentStream,
                customKeyEventStream = keyEventStream,
                analyticsLogger = get(),
            ).apply {
                // Inside apply, launch resolves against the client as its CoroutineScope receiver,
                // so connect runs as a coroutine there and the definition returns without waiting
                // for the connection.
                launch { connect(requestBuilder) }
            }
            else -> throw Exception("CoreSDK cannot be instantiated with ${productType.uiText}")
        }
    }

//! ############### Sound ###############
    single<SoundEffectPlayer> {
        // On Windows the default player is wrapped in lazy, so it is constructed only when the
        // Windows player first reads its delegate.
        when (HostOS.hostOs) {
            OS.Windows -> {
                WindowsSoundEffectPlayer(
                    delegate = lazy { DefaultSoundEffectPlayer() }
                )
            }
            else -> {
                DefaultSoundEffectPlayer()
            }
        }
    }

    single<NativeMuteController> {
        // macOS uses the JVM-based mute controller; every other OS takes the one from the native
        // provider.
        when (HostOS.hostOs) {
            OS.MacOS -> {
                JVMMuteController()
            }
            else -> NativeMuteControllerProvider.getNativeMuteController()
        }
    }

    single<NativeVolumeController> {
        NativeSystemVolumeControllerProvider.getNativeVolumeController()
    }

    single {
        VolumeStreamHelper(get())
    }

    single {
        MuteStreamHelper(get())
    }

    // Both helpers get their controllers through get() by declared type, so the OS-specific
    // choices above flow into this controller.
    single {
        AudioStreamController(
            volumeStreamHelper = get(),
            muteStreamHelper = get()
        )
    }
//! #################################
}
