package org.nortador.core.render

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import org.nortador.agent.Action
import org.nortador.agent.ActionContext
import org.nortador.agent.Agent
import org.nortador.agent.model.AgentOperation
import org.nortador.agent.model.Identity
import org.nortador.agent.model.Intent
import org.nortador.agent.model.Locator
import org.nortador.agent.model.Message
import org.nortador.agent.model.RequestContext
import org.nortador.core.analytics.AnalyticsRenderSelectionLogger
import org.nortador.core.router.Router
import org.nortador.agent.model.Action as ActionOperation

/**
 * One choice of a render: choosing it sends [action] or [intent] with [params] to [destination].
 */
@Serializable
data class RenderOption(
    val title: String,
    val destination: String,
    val action: String? = null,
    val intent: String? = null,
    val params: JsonObject? = null,
)

/**
 * Parameters of the RENDER_* actions.
 */
@Serializable
data class RenderParams(
    val title: String = "",
    val kind: String? = null,
    val confirmTitle: String = "",
    val cancelTitle: String = "",
    val confirm: RenderOption? = null,
    val recommendations: List<RenderOption> = emptyList(),
)

/**
 * Makes the callbacks of render options: a choice is logged and routed as a new operation of the
 * same request.
 */
internal class RenderCallbackBuilder(
    private val router: Router,
    private val selectionLogger: AnalyticsRenderSelectionLogger,
) {
    fun build(requestContext: RequestContext, option: RenderOption): suspend () -> Unit = {
        selectionLogger.log(requestContext.requestId, option.title)
        val operation = option.intent?.let { Intent(it, option.title, option.params) }
            ?: ActionOperation(option.action ?: error("Render option '${option.title}' has no action nor intent"), option.params)
        router.route(Message(option.destination, AgentOperation(requestContext, operation)))
    }
}

/**
 * The local agent that shows what agents render: [renderStream] carries each RENDER_* action it
 * receives.
 */
internal class RenderAgent(
    private val format: Json,
    private val renderCallbackBuilder: RenderCallbackBuilder,
) : Agent {
    override val agentName: String = NAME
    override val agentVersion: String = "1.0.0"

    private val _renderStream = MutableSharedFlow<Render>(extraBufferCapacity = 16)
    val renderStream: SharedFlow<Render> = _renderStream.asSharedFlow()

    override suspend fun handleAction(action: Action, actionContext: ActionContext) {
        val requestContext = RequestContext(Identity(), emptyMap(), actionContext.requestId)
        val render = toRender(format, requestContext, action.action, action.params, renderCallbackBuilder)
            ?: return super.handleAction(action, actionContext)
        _renderStream.emit(render)
    }

    companion object {
        const val NAME = "Render"
        const val RENDER_EVENT = "RENDER_EVENT"
        const val RENDER_ALERT = "RENDER_ALERT"
        const val RENDER_CONFIRMATION = "RENDER_CONFIRMATION"
        const val RENDER_RECOMMENDATIONS = "RENDER_RECOMMENDATIONS"
    }
}

internal fun toRender(
    format: Json,
    requestContext: RequestContext,
    action: String,
    params: JsonObject?,
    builder: RenderCallbackBuilder,
): Render? {
    val render = params?.let { format.decodeFromJsonElement<RenderParams>(it) } ?: RenderParams()
    val requestId = requestContext.requestId
    return when (action) {
        RenderAgent.RENDER_EVENT -> RenderEventImpl(render.title, requestId, render.kind)
        RenderAgent.RENDER_ALERT -> RenderAlertImpl(render.title, requestId, render.kind)
        RenderAgent.RENDER_CONFIRMATION -> RenderConfirmationImpl(
            render.title, requestId, render.kind,
            ConfirmationOption(render.confirmTitle, render.cancelTitle, builder.build(requestContext, requireNotNull(render.confirm) { "Confirmation without confirm option" }))
        )
        RenderAgent.RENDER_RECOMMENDATIONS -> RenderRecommendationsImpl(
            render.title,
            render.recommendations.map {
                if (it.intent != null) IntentOption(it.title, builder.build(requestContext, it))
                else ActionOption(it.title, builder.build(requestContext, it))
            },
            requestId, render.kind
        )
        else -> null
    }
}

/**
 * A message from the cloud for this client itself, not for one of its agents, renders when it is
 * a RENDER_* action; agents' messages are routed instead.
 */
internal fun toRender(message: Message, builder: RenderCallbackBuilder): Render? {
    if (Locator(message.destination).agentName != null) return null
    val action = message.payload.operation as? ActionOperation ?: return null
    return runCatching { toRender(messageFormat, message.payload.requestContext, action.action, action.params, builder) }.getOrNull()
}

private val messageFormat = Json { ignoreUnknownKeys = true }

private data class ConfirmationOption(
    override val confirmTitle: String,
    override val cancelTitle: String,
    override val callback: suspend () -> Unit,
) : RenderConfirmation.Option

private class ActionOption(override val title: String, override val callback: suspend () -> Unit) : RenderRecommendations.Action

private class IntentOption(override val title: String, override val callback: suspend () -> Unit) : RenderRecommendations.Intent
