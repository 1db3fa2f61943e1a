/*
 * Koin module that wires the desktop app's singletons: the client core, the sound-effect, mute and
 * volume controllers, and a few personality and timer helpers. The core definition pulls device
 * data, stage config, auth, agent, key-event and localization streams from other definitions and
 * builds one of two core variants depending on the persisted product type. The sound definitions
 * choose platform implementations from HostOS.hostOs and bind them to interfaces, so the stream
 * helpers and AudioStreamController can resolve them by type. Every definition is a single, so
 * each is built once on first resolution and then shared.
 */
package org.nortador.desktopapp

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.launch
import mu.KotlinLogging
import org.koin.core.module.dsl.bind
import org.koin.core.module.dsl.withOptions
import org.koin.dsl.module
import org.nortador.core.ClientCore
import org.nortador.core.Nortador
import org.nortador.core.analytics.AnalyticsLogger
import org.nortador.core.cloudclient.RequestBuilder
import org.nortador.core.webagentrouter.WebAgentRouter
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.agent.AgentRepository
import org.nortador.desktopapp.coresdk.agent.impl.PersonalityAgent
import org.nortador.desktopapp.coresdk.auth.AuthProvider
import org.nortador.desktopapp.coresdk.peer.PeerIdProvider
import org.nortador.desktopapp.coresdk.rcu.KeyEventProcessor
import org.nortador.desktopapp.extendedtimers.TimerRingerImpl
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.personality.DateTimeProvider
import org.nortador.desktopapp.personality.GetDateTimeUtterance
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

val desktopAppModule = module {

    // The middle constructor argument is resolved from the container by the type the
    // PersonalityAgent constructor expects.
    single {
        PersonalityAgent(get<GetDateTimeUtterance>(), get(), get<LocalizationService>())
    }

    // CORE CLIENT
    single<ClientCore> {

        val logger = KotlinLogging.logger { }
        val deviceData = get<DeviceDataDao>().get()
        val stageConfig = get<StageConfig>()
        val authProviderService = get<AuthProvider>()
        val agentRepository = get<AgentRepository>()
        val requestBuilderFn = get<suspend (RequestBuilder) -> Unit>()
        // distinctUntilChanged drops consecutive equal key events so the core never sees
        // back-to-back repeats; map { it } passes each value through unchanged.
        val keyEventFlow = get<KeyEventProcessor>().keyEventPropagator.distinctUntilChanged().map { it }

        logger.debug{ "Device ID for this client: ${deviceData.deviceId}" }
        logger.debug{ "Generated alternate ID: ${deviceData.alternateId}" }

        // The product type is read from persisted config through getOrDefault. SOLO builds a
        // primary core and NEMO builds a secondary one. Any other value throws, so resolving
        // ClientCore fails for it.
        when (val productType = getOrDefault(get<PersistentConfigDao>().get().productType)) {
            // The primary core also receives the backend app name, the app version and the
            // localization flow. The host OS id is uppercased before it is passed.
            ProductType.SOLO -> Nortador.primary(
                hostOs = HostOS.hostOs.id.uppercase(),
                deviceName = stageConfig.applicationConfig.deviceName,
                appName = stageConfig.applicationConfig.appNameForBackend,
                appVersion = stageConfig.applicationConfig.appVersion,
                authProviderFlow = authProviderService.authStream,
                deviceId = deviceData.deviceId,
                alternateId = deviceData.alternateId,
                webAgentRouter = get<WebAgentRouter>(),
                agentDefinitionFlow = agentRepository.agentStream,
                foregroundAgentFlow = agentRepository.foregroundAgentStream,
                keyEventFlow = keyEventFlow,
                analyticsLogger = get(),
                stringProviderFlow = get<LocalizationService>().localizationContextFlow
            )


            // The secondary core gets the peer id stream as its uiManager and no app name, version
            // or localization flow.
            ProductType.NEMO -> Nortador.secondary(
                hostOs = HostOS.hostOs.id.uppercase(),
                deviceName = get<StageConfig>().applicationConfig.deviceName,
                authProvider = get<AuthProvider>().authStream,
                deviceId = deviceData.deviceId,
                alternateId = deviceData.alternateId,
                uiManager = get<PeerIdProvider>().peerIdStream,
                webAgentRouter = get<WebAgentRouter>(),
                agentDefinitionFlow = get<AgentRepository>().agentStream,
                foregroundAgentFlow = get<AgentRepository>().foregroundAgentStream,
                keyEventFlow = keyEventFlow,
                analyticsLogger = get<AnalyticsLogger>()
            ).apply {
                // A secondary core connects to the backend as soon as it is created
                launch {
                    // connect runs in a launched coroutine, so building this definition does not
                    // wait for the connection. It uses the request-builder function resolved from
                    // the container.
                    connect(requestBuilderFn)
                }
            }
            else -> throw Exception("CoreSDK cannot be instantiated with ${productType.uiText}")
        }
    }

    // SOUND
    single {
        when (HostOS.hostOs) {
            // The Windows player wraps a default player that is built only when the wrapper first
            // reads the lazy value.
            OS.Windows -> WindowsSoundEffectPlayer(lazy { DefaultSoundEffectPlayer() })
            else -> DefaultSoundEffectPlayer()
        }
    } withOptions { bind<SoundEffectPlayer>() }
    single {
        val muteController = when (HostOS.hostOs) {
            // macOS uses the JVM mute controller. Every other host gets its controller from the
            // native provider.
            OS.MacOS -> JVMMuteController()
            else -> NativeMuteControllerProvider.getNativeMuteController()
        }
        muteController
    } withOptions {
        // Binding to NativeMuteController lets MuteStreamHelper resolve it by interface whatever
        // concrete class was chosen above.
        bind<NativeMuteController>()
    }
    single {
        NativeSystemVolumeControllerProvider.getNativeVolumeController()
    } withOptions {
        bind<NativeVolumeController>()
    }

    single {
        // The volume controller is resolved through its bound interface type.
        VolumeStreamHelper(get<NativeVolumeController>())
    }
    single {
        MuteStreamHelper(cliController = get<NativeMuteController>())
    }
    single {
        // Both arguments are resolved from the container by the constructor's parameter types.
        AudioStreamController(get(), get())
    }


    single {
        DateTimeProvider()
    }

    // No bind is declared here, so this single is registered only under its concrete type.
    single {
        TimerRingerImpl()
    }

}
