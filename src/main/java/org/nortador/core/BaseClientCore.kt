/*
 * Builds a client core on top of a space-context service. It creates a render agent, analytics
 * loggers, use cases that publish tenants and context, and a route use case. That route use case's
 * router combines the local agents, a cloud router and the optional web agent router. The core is
 * its own CoroutineScope and borrows the service's context. After construction,
 * initializeBaseCoreClient starts several pipelines: routing agent operations, publishing tenants
 * and context while connected to a space, and feeding render and key events to analytics. Action
 * dispatchers are built per request from the available agents, either fetched or locally cached.
 */
package org.nortador.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.conflate
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.merge
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transform
import kotlinx.coroutines.launch
import kotlinx.coroutines.supervisorScope
import kotlinx.serialization.json.Json
import kotlin.coroutines.CoroutineContext
import org.nortador.agent.ActionDispatcher
import org.nortador.agent.KeyEvent
import org.nortador.agent.model.Identity
import org.nortador.agent.model.RequestContext
import org.nortador.core.analytics.AnalyticsInvokeAgentLogger
import org.nortador.core.analytics.AnalyticsLogger
import org.nortador.core.analytics.AnalyticsRcuButtonActivityLogger
import org.nortador.core.analytics.AnalyticsRenderImpressionLogger
import org.nortador.core.analytics.AnalyticsRenderSelectionLogger
import org.nortador.core.analytics.DefaultAnalyticsLoggerImpl
import org.nortador.core.cloudclient.RequestBuilder
import org.nortador.core.context.ContextFactoryImpl
import org.nortador.core.model.AgentRecord
import org.nortador.core.model.ForegroundAgents
import org.nortador.core.model.asRecord
import org.nortador.core.render.Render
import org.nortador.core.render.RenderAgent
import org.nortador.core.render.RenderCallbackBuilder
import org.nortador.core.render.toRenderStream
import org.nortador.core.router.CloudRouterImpl
import org.nortador.core.router.Router
import org.nortador.core.router.RouterImpl
import org.nortador.core.spacecontextservice.SpaceContextService
import org.nortador.core.spacecontextservice.model.LocalizationContext
import org.nortador.core.usecase.PublishContextUseCase
import org.nortador.core.usecase.PublishTenantsUseCase
import org.nortador.core.usecase.RouteUseCase
import org.nortador.core.webagentrouter.WebAgentRouter
import org.slf4j.Logger

public abstract class BaseClientCore(
    final override val clientIdStream: StateFlow<String>,
    public val webAgentRouter: WebAgentRouter?,
    public val spaceContextService: SpaceContextService,
    localAgents: StateFlow<Set<AgentRecord>>,
    public val foregroundAgents: StateFlow<ForegroundAgents>,
    public val keyEventStream: Flow<KeyEvent>,
    public val context: StateFlow<LocalizationContext>,
    public val log: Logger,
    final override val analyticsLogger: AnalyticsLogger = DefaultAnalyticsLoggerImpl()
) : ClientCore, CoroutineScope {

    /**
     * Every launch in this class uses the service's context. When that context carries a Job,
     * cancelling it stops all the pipelines started in initializeBaseCoreClient.
     */
    override val coroutineContext: CoroutineContext get() = spaceContextService.coroutineContext
    private val format: Json get() = spaceContextService.format
    /**
     * The Router lambda reads routeAgentOperation only when a route is requested. That property is
     * assigned further down the class body, so routing works only after construction has finished.
     */
    private val renderCallbackBuilder =
        RenderCallbackBuilder(Router { routeAgentOperation.route(it) }, AnalyticsRenderSelectionLogger(analyticsLogger))
    internal val renderAgent = RenderAgent(format, renderCallbackBuilder)
    private val analyticsInvokeAgentLogger = AnalyticsInvokeAgentLogger(analyticsLogger)
    internal val analyticsRenderImpressionLogger = AnalyticsRenderImpressionLogger(analyticsLogger)
    internal val analyticsRcuButtonActivityLogger = AnalyticsRcuButtonActivityLogger(analyticsLogger)

    /**
     * Each call launches a fresh set of pipelines. Calling it twice would route every operation
     * and log every analytics event twice.
     */
    public fun initializeBaseCoreClient() {
        launch {
            routeAgentOperation.routeAgentOperations()
        }.invokeOnCompletion {
            log.warn("No longer routing agent operations")
        }
        launch {
            // The connection state is reduced to whether a space id is present.
            // distinctUntilChanged means that going from Connected("a") to Connected("b") keeps
            // the publishers running. collectLatest cancels them as soon as the value turns false
            // and restarts both when it turns true again.
            connectionState.map { (it as? Connected)?.spaceId != null }
                .distinctUntilChanged().collectLatest { shouldPublish ->
                    if (shouldPublish) supervisorScope {
                        launch { publishTenants() }.invokeOnCompletion {
                            log.warn("No longer publishing tenants")
                        }
                        launch { publishContext() }.invokeOnCompletion {
                            log.warn("No longer publishing context")
                        }
                    }
                }

        }


        launch {
            connectionState.collectLatest {
                log.debug("Connection state: {}", it)
            }
        }


        // Analytics event pipelines
        launch {
            // This collector keeps the WhileSubscribed renderStream active for as long as the
            // scope lives, so impressions are logged even when no other subscriber exists.
            renderStream.collect { analyticsRenderImpressionLogger.log(it) }
        }
        launch {
            // Consecutive identical key events are dropped, and every remaining key not in
            // KEY_BUTTONS_THROTTLED is logged.
            keyEventStream.distinctUntilChanged()
                .filter { !KEY_BUTTONS_THROTTLED.contains(it.keyCode) }
                .collect { analyticsRcuButtonActivityLogger.log(it) }
        }
        // Throttled keys are rate-limited. conflate keeps only the newest pending event while the
        // 150 ms delay runs. For example, with events at 0, 50, 100 and 200 ms, the event at 0 is
        // logged first. At 150 ms the event at 100 is logged and the one at 50 is lost. At 300 ms
        // the event at 200 is logged.
        launch {
            keyEventStream.distinctUntilChanged()
                .filter { KEY_BUTTONS_THROTTLED.contains(it.keyCode) }
                .conflate().transform { value ->
                    emit(value)
                    delay(150)
                }
                .collect { analyticsRcuButtonActivityLogger.log(it) }
        }

        coroutineContext[Job]?.invokeOnCompletion {
            log.warn("Client core destroyed")
        }
    }

    /**
     * The local agents; a primary client core also includes its render agent.
     */
    public val allAgents: StateFlow<Set<AgentRecord>> = when (this) {
        is PrimaryClientCore -> localAgents.map { it + renderAgent.asRecord() }.stateIn(
            spaceContextService,
            SharingStarted.Eagerly,
            localAgents.value + renderAgent.asRecord()
        )

        else -> localAgents
    }

    /**
     * This merges renders parsed from the service's messages with renders produced by the render
     * agent. Upstream collection runs only while there is at least one subscriber.
     */
    override val renderStream: SharedFlow<Render> = merge(
        spaceContextService.messageStream.toRenderStream(renderCallbackBuilder),
        renderAgent.renderStream
    ).shareIn(this, SharingStarted.WhileSubscribed())

    /**
     * Property initializers run top to bottom, so allAgents must be declared above this line. It
     * is passed here and must already hold a value.
     */
    public val publishContext: PublishContextUseCase =
        PublishContextUseCase(spaceContextService, webAgentRouter, allAgents, format, log)
    public val publishTenants: PublishTenantsUseCase =
        PublishTenantsUseCase(spaceContextService, allAgents, foregroundAgents, context, log)
    private val contextFactory = ContextFactoryImpl(Router { routeAgentOperation.route(it) }, format, log)

    /**
     * RouteUseCase drives a RouterImpl that can reach the client id, the cloud router, all agents,
     * the optional web agent router and the context factory. Invocations are logged through
     * analyticsInvokeAgentLogger.
     */
    private val routeAgentOperation: RouteUseCase = RouteUseCase(
        spaceContextService,
        RouterImpl(
            clientIdStream,
            CloudRouterImpl(spaceContextService, log),
            allAgents,
            webAgentRouter,
            contextFactory,
            log,
            analyticsInvokeAgentLogger
        ),
        log
    )

    /**
     * This block runs after every property initializer above it, so the web agent router receives
     * a route use case that has already been built.
     */
    init {
        webAgentRouter?.init(routeAgentOperation, format)
    }

    override suspend fun getActionDispatcher(requestId: String): ActionDispatcher {
        return getActionDispatcher(requestId, false)
    }

    override suspend fun getActionDispatcherForLocalDevice(requestId: String): ActionDispatcher {
        return getActionDispatcher(requestId, true)
    }

    /**
     * The flag selects the service's locally cached agent list instead of a freshly requested one.
     * The result becomes part of the request context that the context factory turns into a
     * dispatcher.
     */
    private suspend fun getActionDispatcher(
        requestId: String,
        useCachedLocalAgents: Boolean
    ): ActionDispatcher {
        // Each dispatcher gets its own default-constructed Identity.
        val identity = Identity()

        val context = RequestContext(
            identity,
            if (useCachedLocalAgents) {
                spaceContextService.getLocalCachedAvailableAgents()
            } else {
                spaceContextService.getAvailableAgents()
            },
            requestId
        )
        return contextFactory.createActionDispatcher(context)
    }

    override suspend fun connect(requestBuilder: suspend RequestBuilder.() -> Unit) {
        spaceContextService.connect(requestBuilder)
    }

    override suspend fun disconnect() {
        spaceContextService.disconnect()
    }

    public companion object {
        // Keys whose button activity is throttled before being logged to analytics,
        // instead of being logged for every distinct event.
        public val KEY_BUTTONS_THROTTLED: Set<String> = setOf("MIC")
    }

}
