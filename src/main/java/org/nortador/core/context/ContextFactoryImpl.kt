package org.nortador.core.context

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.encodeToJsonElement
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import org.nortador.agent.ActionContext
import org.nortador.agent.ActionDispatcher
import org.nortador.agent.IntentContext
import org.nortador.agent.KeyEventContext
import org.nortador.agent.RecommendationsBuilder
import org.nortador.agent.model.AgentMetadata
import org.nortador.agent.model.Locator
import org.nortador.agent.model.RequestContext
import org.nortador.core.render.RenderAgent
import org.nortador.core.render.RenderOption
import org.nortador.core.render.RenderParams
import org.nortador.core.router.Router
import org.slf4j.Logger

/**
 * Makes the contexts handed to agents with their operations. [source] is the locator of the agent
 * that handles the operation: options it renders lead back to it.
 */
class ContextFactoryImpl(
    private val router: Router,
    private val format: Json,
    private val log: Logger,
) {
    fun createActionDispatcher(requestContext: RequestContext): ActionDispatcher = ActionDispatcherImpl(router, requestContext)

    fun createActionContext(requestContext: RequestContext): ActionContext = ActionContextImpl(createActionDispatcher(requestContext))

    fun createIntentContext(requestContext: RequestContext, source: String): IntentContext =
        RenderingContext(createActionDispatcher(requestContext), source)

    fun createKeyEventContext(requestContext: RequestContext, source: String): KeyEventContext =
        RenderingContext(createActionDispatcher(requestContext), source).let { context ->
            object : KeyEventContext, ActionDispatcher by context {
                override suspend fun renderBlocked(title: String?) = context.renderBlocked(title)
                override suspend fun renderError(title: String?) = context.renderError(title)
            }
        }

    /**
     * The agent at [locator], whether or not the space lists it.
     */
    fun createAgent(requestContext: RequestContext, locator: String): ActionDispatcher.Agent {
        val target = Locator(locator)
        val metadata = AgentMetadata(target.agentName.orEmpty(), target.agentVersion.orEmpty(), listOf(locator))
        return ActionDispatcherImpl(router, requestContext).Agent(metadata, requestContext)
    }

    private inner class RenderingContext(
        private val dispatcher: ActionDispatcher,
        private val source: String,
    ) : IntentContext, ActionDispatcher by dispatcher {

        override suspend fun renderBlocked(title: String?) =
            render(RenderAgent.RENDER_ALERT, RenderParams(title.orEmpty(), KIND_BLOCKED))

        override suspend fun renderBlocked(title: String, recommendations: suspend RecommendationsBuilder.() -> Unit) {
            val options = mutableListOf<RenderOption>()
            object : RecommendationsBuilder {
                override fun addAction(title: String, action: String, params: JsonObject?) {
                    options += RenderOption(title, source, action = action, params = params)
                }

                override fun addIntent(title: String, intent: String, params: JsonObject?) {
                    options += RenderOption(title, source, intent = intent, params = params)
                }
            }.recommendations()
            render(RenderAgent.RENDER_RECOMMENDATIONS, RenderParams(title, KIND_BLOCKED, recommendations = options))
        }

        override suspend fun renderError(title: String?) =
            render(RenderAgent.RENDER_ALERT, RenderParams(title.orEmpty(), KIND_ERROR))

        override suspend fun speak(text: String) {
            val tts = get(TEXT_TO_SPEECH_AGENT)
            if (tts != null) tts.dispatchAction("SPEAK", buildJsonObject { put("text", text) })
            else render(RenderAgent.RENDER_EVENT, RenderParams(text))
        }

        private suspend fun render(action: String, params: RenderParams) {
            val renderAgent = get(RenderAgent.NAME)
                ?: return log.warn("No render agent in the space; not rendered: ${params.title}")
            renderAgent.dispatchAction(action, format.encodeToJsonElement(params).jsonObject)
        }
    }

    companion object {
        const val KIND_BLOCKED = "BLOCKED"
        const val KIND_ERROR = "ERROR"
        const val TEXT_TO_SPEECH_AGENT = "textToSpeech"
    }
}
