/*
 * Handles one incoming message exactly once, either by forwarding it to the web agent router,
 * possibly with a changed intent or params, or by rendering a blocked or error outcome through the
 * intent context. Every action passes one guard, so a second action on the same instance fails;
 * other context and agent members are delegated unchanged.
 */
package org.nortador.core.webagentrouter

import kotlinx.serialization.json.JsonObject
import org.nortador.agent.ActionDispatcher
import org.nortador.agent.IntentContext
import org.nortador.agent.RecommendationsBuilder
import org.nortador.agent.model.Locator
import org.nortador.agent.model.Message
import org.nortador.agent.model.agentOperation
import org.nortador.agent.model.intent
import org.nortador.core.router.getAgentOperationDescription
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class IntentChainImpl(
  private val message: Message,
  private val webAgentRouter: WebAgentRouter,
  private val intentContext: IntentContext,
  private val target: ActionDispatcher.Agent,
  private val log: Logger = LoggerFactory.getLogger(IntentChainImpl::class.java)
) : IntentChain,
  IntentContext by intentContext,
  ActionDispatcher.Agent by target {
  /**
   * Stays false if the guarded block throws, so a failed action may be tried again.
   */
  private var didProcess: Boolean = false
  /**
   * Overrides the delegated agent name; it is computed from the destination on first read and
   * throws if no name can be found there.
   */
  override val agentName: String by lazy {
    Locator(message.destination).agentName ?: throw IllegalArgumentException("Agent name == null: ${message.destination}")
  }

  override suspend fun proceed(intent: String?, params: JsonObject?) = process {
    // Null arguments keep the message's values, and given params replace the old ones whole, so
    // proceed(null, p) keeps the intent name but drops the old params.
    val msg = message.copy(
      payload = message.agentOperation.copy(
        operation = message.intent.copy(
          intent = intent ?: message.intent.intent,
          params = params ?: message.intent.params,
        )
      )
    )
    webAgentRouter.receive(msg)
    // Logged only after receive returns normally.
    log.info("Routed ${msg.getAgentOperationDescription()} to web agent router")
  }

  override suspend fun renderBlocked(title: String?) = process {
    log.error("Rendering blocked for ${message.getAgentOperationDescription()}...")
    intentContext.renderBlocked(title)
  }

  override suspend fun renderBlocked(title: String, recommendations: suspend RecommendationsBuilder.() -> Unit) = process {
    log.error("Rendering blocked recommendations for ${message.getAgentOperationDescription()}...")
    intentContext.renderBlocked(title, recommendations)
  }

  override suspend fun renderError(title: String?) = process {
    log.error("Rendering error for ${message.getAgentOperationDescription()}...")
    intentContext.renderError(title)
  }

  // A message may be handled only once; the flag is set after the block completes.
  private inline fun process(block: () -> Unit) {
    if (didProcess) throw IllegalStateException("Message already processed")
    block()
    didProcess = true
  }
}
