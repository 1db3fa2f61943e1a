/*
 * Builds the ClientCore that Koin resolves, choosing a secondary or a primary core from the
 * persisted product type. It reads device data, stage config, auth, the agent repository and the
 * JSON extension builder from the scope, and derives one key event flow that both branches share.
 * The NEMO branch creates a secondary core, then starts its setup in that core's own coroutine
 * scope before returning it. The SOLO branch creates a primary core with a fixed localization
 * context, and any other product type throws.
 */
package org.nortador.desktopapp

import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.launch
import mu.KotlinLogging
import org.koin.core.parameter.ParametersHolder
import org.koin.core.qualifier.named
import org.koin.core.scope.Scope
import org.nortador.core.ClientCore
import org.nortador.core.Nortador
import org.nortador.core.analytics.AnalyticsLogger
import org.nortador.core.spacecontextservice.model.LocalizationContext
import org.nortador.core.webagentrouter.WebAgentRouter
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.agent.AgentRepository
import org.nortador.desktopapp.coresdk.auth.AuthProvider
import org.nortador.desktopapp.coresdk.peer.PeerIdProvider
import org.nortador.desktopapp.coresdk.rcu.KeyEventProcessor
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.storage.DeviceDataDao
import org.nortador.desktopapp.storage.PersistentConfigDao
import org.nortador.desktopapp.storage.ProductType
import org.nortador.desktopapp.storage.getOrDefault

/**
 * Construct [ClientCore] based on product type
 */
object ClientCoreFactory : (Scope, ParametersHolder) -> ClientCore {
    override fun invoke(scope: Scope, parameters: ParametersHolder): ClientCore {
        val logger = KotlinLogging.logger {}
        // Read once, so the same deviceId and alternateId go to the log lines and to whichever
        // core is built.
        val deviceData = scope.get<DeviceDataDao>().get()
        val stageConfig = scope.get<StageConfig>()
        val authProvider = scope.get<AuthProvider>()
        val agentRepository = scope.get<AgentRepository>()
        val jsonExtBuilder = scope.get<ClientCoreJsonExtBuilder>()
        // distinctUntilChanged drops an event equal to the one just before it, so an event emitted
        // twice in a row reaches the core once; each kept event is wrapped in KeyEventStream.
        val keyEventStream = scope.get<KeyEventProcessor>().keyEventPropagator.distinctUntilChanged().map { KeyEventStream(it) }

        // The message lambdas are only evaluated when debug logging is enabled.
        logger.debug { "Device id: ${deviceData.deviceId}" }
        logger.debug { "Alternate id: ${deviceData.alternateId}" }
        val productType = scope.get<PersistentConfigDao>().get().productType.getOrDefault()
        // Only NEMO and SOLO yield a core; every other value falls to the else branch, which
        // throws an Exception naming the type's uiText.
        return when (productType) {
            ProductType.NEMO -> {
                val nemoCoreSdk = Nortador.secondary(
                    hostOs = HostOS.hostOs.id.uppercase(),
                    deviceName = scope.get<StageConfig>().applicationConfig.deviceName,
                    authStream = scope.get<AuthProvider>().authStream,
                    deviceId = deviceData.deviceId,
                    alternateId = deviceData.alternateId,
                    peerIdStream = scope.get<PeerIdProvider>().peerIdStream,
                    webAgentRouter = scope.get<WebAgentRouter>(),
                    agentStream = scope.get<AgentRepository>().agentStream,
                    foregroundAgentStream = scope.get<AgentRepository>().foregroundAgentStream,
                    keyEventStream = keyEventStream,
                    logger = scope.get<AnalyticsLogger>()
                )
                // launch returns at once, so the core is handed back before setup has run or
                // finished, and callers cannot rely on setup having completed.
                nemoCoreSdk.launch {
                    setup(
                        secondaryClientCore = nemoCoreSdk,
                        jsonExtBuilder = jsonExtBuilder
                    )
                }
                nemoCoreSdk
            }
            ProductType.SOLO -> {
                // Unlike the secondary core, this one takes the backend app name and version and a
                // localization context, but no peer id stream. The context flow is read-only and
                // is never updated here, so it keeps the language tag and zone id resolved at
                // construction.
                Nortador.primary(
                    hostOs = HostOS.hostOs.id.uppercase(),
                    deviceName = stageConfig.applicationConfig.deviceName,
                    appNameForBackend = stageConfig.applicationConfig.appNameForBackend,
                    appVersion = stageConfig.applicationConfig.appVersion,
                    authStream = authProvider.authStream,
                    deviceId = deviceData.deviceId,
                    alternateId = deviceData.alternateId,
                    webAgentRouter = scope.get<WebAgentRouter>(),
                    agentStream = agentRepository.agentStream,
                    foregroundAgentStream = agentRepository.foregroundAgentStream,
                    keyEventStream = keyEventStream,
                    logger = scope.get<AnalyticsLogger>(),
                    localizationContext = MutableStateFlow(value = LocalizationContext(
                        languageTag = scope.get<String>(named("language_tag")),
                        zoneId = scope.get<String>(named("zone_id"))
                    )).asStateFlow()
                )
            }
            else -> throw Exception("CoreSDK cannot be instantiated with ${productType.uiText}")
        }
    }
}
