/*
 * Resolves agents from a request's available agents and sends actions to them through the router.
 * get finds an agent by name and getByLocator by any listed location; each returned Agent sends
 * every dispatched action as a message to its first location, carrying the original request
 * context.
 */
package org.nortador.core.context

import kotlinx.serialization.json.JsonObject
import org.nortador.agent.ActionDispatcher
import org.nortador.agent.model.Action
import org.nortador.agent.model.AgentMetadata
import org.nortador.agent.model.AgentOperation
import org.nortador.agent.model.Message
import org.nortador.agent.model.RequestContext
import org.nortador.core.router.Router

internal data class ActionDispatcherImpl(
  private val router: Router,
  private val requestContext: RequestContext,
) : ActionDispatcher {

  override val requestId: String
    get() = requestContext.requestId

  override suspend fun get(agentName: String): ActionDispatcher.Agent? {
    val agent = requestContext.availableAgents[agentName] ?: return null
    return Agent(agent, requestContext)
  }

  fun getByLocator(locator: String): ActionDispatcher.Agent? {
    // Takes the first agent, in map iteration order, whose locations include the locator; returns
    // null if none does.
    val agent = requestContext.availableAgents.values.firstOrNull { it.locations.contains(locator) }
    return agent?.let { Agent(it, requestContext) }
  }

  inner class Agent(
    private val metadata: AgentMetadata,
    private val requestContext: RequestContext,
  ) : ActionDispatcher.Agent {

    override val version: String
      get() = metadata.version

    /**
     * Evaluated when the Agent is constructed, so get throws IllegalArgumentException for an agent
     * whose locations list is empty instead of returning it.
     */
    val location =
      metadata.locations.firstOrNull()
        ?: throw IllegalArgumentException(
          "Agent '${metadata.name}' location not available"
        )

    override suspend fun dispatchAction(action: String, params: JsonObject?) {
      router.route(
        Message(
          location,
          AgentOperation(requestContext, Action(action, params)),
        )
      )
    }
  }
}
