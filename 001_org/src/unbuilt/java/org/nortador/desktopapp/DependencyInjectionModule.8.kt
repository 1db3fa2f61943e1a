package org.nortador.desktopapp

import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch
import mu.KotlinLogging
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.core.ClientCore
import org.nortador.core.Nortador
import org.nortador.core.cloudclient.ProxyAwareHttpClientBuilder
import org.nortador.core.cloudclient.ProxyAwareOkhttpWebSocketSessionFactory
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

private fun createClientCore(scope: Scope, it: ParametersHolder): ClientCore {
    val log = KotlinLogging.logger {}

    val deviceData = scope.get<DeviceDataDao>().get()
    val stageConfig = scope.get<StageConfig>()
    val httpClientBuilder = scope.get<ProxyAwareHttpClientBuilder>()
    val authProvider = scope.get<AuthProvider>()
    val agentRepository = scope.get<AgentRepository>()
    // This handler is used only on the NEMO path, where it is passed to connect.
    val requestBuilderHandler = scope.get<suspend (RequestBuilder) -> Unit>()
    // distinctUntilChanged drops a key event equal to the one just before it, so a repeated
    // identical event reaches the core only once.
    val interceptedKeyEvent = KeyEventMapFlow(
        scope
            .get<KeyEventProcessor>()
            .keyEventPropagator
            .distinctUntilChanged()
    )

    log.debug { "Device ID for this client: ${deviceData.deviceId}" }
    log.debug { "Generated alternate ID: ${deviceData.alternateId}" }

    val config = scope.get<PersistentConfigDao>().get()
    // The product type is read once, here. It decides whether a primary or a secondary core is
    // built.
    val type = config.productType.getOrDefault()

    // Only SOLO and NEMO produce a core. Any other product type throws, so resolving ClientCore
    // fails.
    return when (type) {
        // The arguments are positional, and each bare scope.get() takes its type from the
        // parameter at that position. Reordering them changes what gets resolved.
        ProductType.SOLO -> Nortador.primary(
            HostOS.hostOs.id.uppercase(),
            stageConfig.applicationConfig.deviceName,
            stageConfig.applicationConfig.appNameForBackend,
            stageConfig.applicationConfig.appVersion,
            authProvider.authStream,
            deviceData.deviceId,
            deviceData.alternateId,
            scope.get(),
            agentRepository.agentStream,
            agentRepository.foregroundAgentStream,
            interceptedKeyEvent,
            ProxyAwareOkhttpWebSocketSessionFactory(httpClientBuilder),
            scope.get(),
            scope.get<LocalizationService>().localizationContextFlow
        )
        ProductType.NEMO -> {
            val peerIdProvider = scope.get<PeerIdProvider>()
            val stage = scope.get<StageConfig>()

            Nortador.secondary(
                HostOS.hostOs.id.uppercase(),
                stage.applicationConfig.deviceName,
                authStream = scope.get<AuthProvider>().authStream,
                deviceId = deviceData.deviceId,
                alternateId = deviceData.alternateId,
                peerIdStream = peerIdProvider.peerIdStream,
                router = scope.get(),
                agentStream = scope.get<AgentRepository>().agentStream,
                foregroundAgentStream = scope.get<AgentRepository>().foregroundAgentStream,
                keyEventStream = interceptedKeyEvent,
                webSocketSessionFactory = ProxyAwareOkhttpWebSocketSessionFactory(httpClientBuilder),
                analyticsLogger = scope.get()
            ).apply {
                // Connect the secondary core in its own coroutine scope
                launch {
                    // The launch is not awaited, so the core is returned before connect has
                    // finished.
                    connect(requestBuilderHandler)
                }
            }
        }
        else -> throw Exception("CoreSDK cannot be instantiated with ${type.uiText}")
    }
}

private fun createSoundEffectPlayer(scope: Scope, params: ParametersHolder): SoundEffectPlayer =
    when (HostOS.hostOs) {
        // The default player is wrapped in lazy, so it is built only when WindowsSoundEffectPlayer
        // first reads it.
        OS.WINDOWS -> WindowsSoundEffectPlayer(lazy { DefaultSoundEffectPlayer() })
        else -> DefaultSoundEffectPlayer()
    }

private fun createNativeMuteController(scope: Scope, params: ParametersHolder): NativeMuteController {
    return when (HostOS.hostOs) {
        // macOS uses the JVM mute controller. Every other OS uses the native provider.
        OS.MAC -> JVMMuteController()
        else -> NativeMuteControllerProvider.getNativeMuteController()
    }
}

private fun createNativeVolumeController(scope: Scope, params: ParametersHolder): NativeVolumeController {
    return NativeSystemVolumeControllerProvider.getNativeVolumeController()
}

private fun createVolumeStreamHelper(scope: Scope, params: ParametersHolder): VolumeStreamHelper {
    return VolumeStreamHelper(nativeVolumeController = scope.get())
}

private fun createMuteStreamHelper(scope: Scope, params: ParametersHolder): MuteStreamHelper {
    return MuteStreamHelper(nativeMuteController = scope.get())
}

/**
 * Both dependencies are inferred from the constructor's parameter types, so their order must match
 * the constructor.
 */
private fun createAudioStreamController(scope: Scope, params: ParametersHolder): AudioStreamController {
    return AudioStreamController(scope.get(), scope.get())
}

private fun createDateTimeProvider(scope: Scope, params: ParametersHolder): DateTimeProvider = DateTimeProvider()

private fun createPersonalityAgent(scope: Scope, params: ParametersHolder): PersonalityAgent {
    return PersonalityAgent(
        dateTimeContextual = scope.get<GetDateTimeUtterance>(),
        restServicesClient = scope.get(),
        localizationService = scope.get()
    )
}

/**
 * This passes a factory reference, not a player, so TimerRinger decides when and how often a media
 * player is created.
 */
private fun createTimerRinger(scope: Scope, params: ParametersHolder): TimerRinger {
    return TimerRinger(
        createMediaPlayer = ::createMediaPlayer,
    )
}
