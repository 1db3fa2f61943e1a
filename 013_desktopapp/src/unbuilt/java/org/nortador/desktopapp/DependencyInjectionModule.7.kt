/*
 * Supplies factory lambdas that build the desktop app's services from a Koin `Scope`, each
 * ignoring its `ParametersHolder` argument. The largest builds the client core: it gathers device
 * identity, stage config, auth, agent and key-event streams from the scope, then picks a primary
 * or secondary core by the stored product type. The others choose OS-specific sound-effect and
 * mute implementations and wire audio helpers on top of the native controllers. The rest wire the
 * personality agent and timer types from their dependencies in the scope.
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
import org.nortador.core.analytics.AnalyticsLogger
import org.nortador.core.cloudclient.RequestBuilder
import org.nortador.core.webagentrouter.WebAgentRouter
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
import org.nortador.desktopapp.timer.CreateTimer
import org.nortador.desktopapp.timer.TimerManagerImpl
import org.nortador.desktopapp.timer.TimerRinger
import org.nortador.desktopapp.timer.TimerRingerImpl
import org.nortador.native_audio_controller.NativeMuteController
import org.nortador.native_audio_controller.NativeMuteControllerProvider
import org.nortador.native_audio_controller.NativeSystemVolumeControllerProvider
import org.nortador.native_audio_controller.NativeVolumeController

/**
 * Key events pass through `distinctUntilChanged`, so a value equal to the one just before it is
 * dropped before it reaches the core. Both device IDs are logged at debug level. A missing product
 * type is resolved by `getOrDefault`, and any type other than SOLO or NEMO throws instead of
 * returning a core.
 */
private val createClientCore: (Scope, ParametersHolder) -> ClientCore = { scope, _ ->
    val logger = KotlinLogging.logger {}
    val deviceInfo = scope.get<DeviceDataDao>().get()
    val config = scope.get<StageConfig>()
    val authProvider = scope.get<AuthProvider>()
    val agentRepository = scope.get<AgentRepository>()
    val requestBuilder = scope.get<suspend (RequestBuilder) -> Unit>()

    val keyEventStream = scope.get<KeyEventProcessor>().keyEventPropagator
        .distinctUntilChanged()
        .map { it }
    logger.debug { "Device ID for this client: ${deviceInfo.deviceId}" }
    logger.debug { "Generated alternate ID: ${deviceInfo.alternateId}" }
    val productType = scope.get<PersistentConfigDao>().get().productType.getOrDefault()

    when (productType) {
        // Only the SOLO core receives the backend app name, app version and localization context
        // flow. The host OS id is passed uppercased as the first argument.
        ProductType.SOLO -> Nortador.primary(
            HostOS.hostOs.id.uppercase(),
            config.applicationConfig.deviceName,
            config.applicationConfig.appNameForBackend,
            config.applicationConfig.appVersion,
            authProvider.authStream,
            deviceInfo.deviceId,
            deviceInfo.alternateId,
            scope.get<WebAgentRouter>(),
            agentRepository.agentStream,
            agentRepository.foregroundAgentStream,
            keyEventStream,
            logger = scope.get<AnalyticsLogger>(),
            localizationContextFlow = scope.get<LocalizationService>().localizationContextFlow
        )
        ProductType.NEMO -> {
            // The secondary core takes a `PeerIdProvider` stream that the primary does not.
            val clientCore = Nortador.secondary(
                HostOS.hostOs.id.uppercase(),
                scope.get<StageConfig>().applicationConfig.deviceName,
                authStream = scope.get<AuthProvider>().authStream,
                deviceId = deviceInfo.deviceId,
                alternateId = deviceInfo.alternateId,
                peerIdStream = scope.get<PeerIdProvider>().peerIdStream,
                router = scope.get<WebAgentRouter>(),
                agentStream = scope.get<AgentRepository>().agentStream,
                foregroundAgentStream = scope.get<AgentRepository>().foregroundAgentStream,
                keyEventStream = keyEventStream,
                logger = scope.get<AnalyticsLogger>()
            )
            // `connect` runs in a coroutine launched on the core itself, so the factory returns
            // the core before the connection finishes. This branch starts `connect` with the
            // request builder resolved above, while the SOLO branch does not call it here.
            clientCore.launch { clientCore.connect(requestBuilder) }
            clientCore
        }
        else -> throw Exception("CoreSDK cannot be instantiated with ${productType.uiText}")
    }
}

private val createSoundEffectPlayer: (Scope, ParametersHolder) -> SoundEffectPlayer = { _, _ ->
    when (HostOS.hostOs) {
        // On Windows the default player is wrapped in `lazy`, so it is only constructed when the
        // Windows player first reads it.
        OS.Windows -> WindowsSoundEffectPlayer(lazy { DefaultSoundEffectPlayer() })
        else -> DefaultSoundEffectPlayer()
    }
}

private val createNativeMuteController: (Scope, ParametersHolder) -> NativeMuteController = { _, _ ->
    when (HostOS.hostOs) {
        // macOS uses the JVM-based mute controller, and every other OS takes the one from the
        // native provider.
        OS.MacOS -> JVMMuteController()
        else -> NativeMuteControllerProvider.nativeMuteController
    }
}

/**
 * Unlike mute, volume control comes from the native provider on every OS.
 */
private val createNativeVolumeController: (Scope, ParametersHolder) -> NativeVolumeController = { _, _ ->
    NativeSystemVolumeControllerProvider.nativeVolumeController
}

/**
 * Wraps whichever `NativeVolumeController` the scope resolves.
 */
private val createVolumeStreamHelper: (Scope, ParametersHolder) -> VolumeStreamHelper = { scope, _ ->
    VolumeStreamHelper(scope.get<NativeVolumeController>())
}

/**
 * Wraps the `NativeMuteController` chosen per OS above.
 */
private val createMuteStreamHelper: (Scope, ParametersHolder) -> MuteStreamHelper = { scope, _ ->
    MuteStreamHelper(scope.get<NativeMuteController>())
}

/**
 * Resolving this controller pulls in both helpers, and through them the native volume and mute
 * controllers.
 */
private val createAudioStreamController: (Scope, ParametersHolder) -> AudioStreamController = { scope, _ ->
    AudioStreamController(scope.get<VolumeStreamHelper>(), scope.get<MuteStreamHelper>())
}

private val createDateTimeProvider: (Scope, ParametersHolder) -> DateTimeProvider = { _, _ ->
    DateTimeProvider()
}

/**
 * The agent gets its date-time utterance, REST client and localization service from the scope.
 */
private val createPersonalityAgent: (Scope, ParametersHolder) -> PersonalityAgent = { scope, _ ->
    PersonalityAgent(
        getDateTimeUtterance = scope.get<GetDateTimeUtterance>(),
        nortadorRestServicesClient = scope.get<NortadorRestServicesClient>(),
        localizationService = scope.get<LocalizationService>()
    )
}

/**
 * The ringer needs nothing from the scope.
 */
private val createTimerRingerImpl: (Scope, ParametersHolder) -> TimerRingerImpl = { _, _ ->
    TimerRingerImpl()
}

/**
 * `scope.inject()` yields a `Lazy`, so the dispatcher is resolved only when first read. The ringer
 * is looked up by its `TimerRinger` interface type, and the timer factory is taken from
 * `CreateTimer.value`.
 */
private val createTimerManagerImpl: (Scope, ParametersHolder) -> TimerManagerImpl = { scope, _ ->
     TimerManagerImpl(
        coreDispatcher = scope.inject(),
        timerRinger = scope.get<TimerRinger>(),
        createTimer = scope.get<CreateTimer>().value
    )
}
