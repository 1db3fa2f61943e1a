/*
 * Builds the ClientCore for the persisted product type. It pulls device identity, stage config,
 * auth, agent streams and a key event stream out of the dependency scope. Key events are
 * deduplicated and then mapped before any core sees them. SOLO gets Nortador.primary. NEMO gets
 * Nortador.secondary, which adds a peer ID stream, and also gets a coroutine launched on the new
 * core. Any other type throws. Device data and persistent config are each read once per call.
 */
package org.nortador.desktopapp

import java.util.Locale
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.distinctUntilChanged
import mu.KotlinLogging
import org.koin.core.parameter.ParametersHolder
import org.koin.core.scope.Scope
import org.nortador.core.ClientCore
import org.nortador.core.Nortador
import org.nortador.core.analytics.AnalyticsLogger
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

internal object ClientCoreFactory: (Scope, ParametersHolder) -> ClientCore {
    override fun invoke(scope: Scope, parametersHolder: ParametersHolder): ClientCore {
        val logger = KotlinLogging.logger {}
        val deviceDataDao = scope.get<DeviceDataDao>()
        val deviceData = deviceDataDao.get()
        val stageConfig = scope.get<StageConfig>()
        val authProvider = scope.get<AuthProvider>()
        val agentRepository = scope.get<AgentRepository>()
        // An untyped two-argument function from the scope; only the NEMO branch uses it, as the
        // second argument to clientCoreBlock.
        val request = scope.get<Function2<*, *, *>>()
        val keyEventProcessor = scope.get<KeyEventProcessor>()
        // distinctUntilChanged drops a key event equal to the one just before it, so a repeated
        // emission is not passed on twice in a row; either branch receives this same stream.
        val keyEventStream = keyEventProcessor.keyEventPropagator
            .distinctUntilChanged()
            .mapKeyEvents()

        // The message lambdas are only evaluated when debug logging is enabled, so the IDs are not
        // formatted otherwise.
        logger.debug { "Device ID: ${deviceData.deviceId}" }
        logger.debug { "Alternate ID: ${deviceData.alternateId}" }

        val persistentConfigDao = scope.get<PersistentConfigDao>()

        val persistentConfig = persistentConfigDao.get()

        // getOrDefault turns the stored product type into the ProductType that the when below
        // branches on.
        val productType = getOrDefault(persistentConfig.productType)

        // Any type other than SOLO or NEMO falls to the else branch, which throws with the type's
        // uiText, so no core is returned for it.
        return when (productType) {
            ProductType.SOLO -> {
                Nortador.primary(
                    clientVersion = HostOS.hostOs.id.uppercase(Locale.ROOT),
                    appName = stageConfig.applicationConfig.deviceName,
                    authTokenStream = authProvider.authStream,
                    deviceId = deviceData.deviceId,
                    alternateId = deviceData.alternateId,
                    webAgentRouter = scope.get<WebAgentRouter>(),
                    agentStream = agentRepository.agentStream,
                    foregroundAgentStream = agentRepository.foregroundAgentStream,
                    keyEventPropagator = keyEventStream,
                    analyticsLogger = scope.get<AnalyticsLogger>()
                )
            }
            // Unlike SOLO, this branch re-resolves StageConfig, AuthProvider and AgentRepository
            // from the scope rather than reusing the locals above.
            ProductType.NEMO -> {
                val agentCore = with(Nortador) {
                    secondary(
                        clientVersion = HostOS.hostOs.id.uppercase(Locale.ROOT),
                        appName = scope.get<StageConfig>().applicationConfig.deviceName,
                        authTokenStream = scope.get<AuthProvider>().authStream,
                        deviceId = deviceData.deviceId,
                        alternateId = deviceData.alternateId,
                        peerIdFlow = scope.get<PeerIdProvider>().peerIdStream,
                        webAgentRouter = scope.get<WebAgentRouter>(),
                        agentStream = scope.get<AgentRepository>().agentStream,
                        foregroundAgentStream = scope.get<AgentRepository>().foregroundAgentStream,
                        keyEventPropagator = keyEventStream,
                        analyticsLogger = scope.get<AnalyticsLogger>()
                    )
                }
                // launch uses the new core as its coroutine scope, so clientCoreBlock runs on it
                // while this factory returns immediately instead of waiting for the block.
                agentCore.launch { clientCoreBlock(agentCore, request) }
                agentCore
            }
            else -> throw Exception("CoreSDK cannot be instantiated with ${productType.uiText}")
        }
    }
}
