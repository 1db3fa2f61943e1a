package org.nortador.desktopapp.coresdk.agent.impl

import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonBuilder
import kotlinx.serialization.json.decodeFromJsonElement
import org.nortador.agent.Action
import org.nortador.agent.ActionContext
import org.nortador.agent.Intent
import org.nortador.agent.IntentContext
import org.nortador.common.coroutines.DispatcherProvider
import org.nortador.desktopapp.config.remote.RemoteConfig
import org.nortador.desktopapp.coresdk.agent.DesktopAppAgent
import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.coresdk.rcu.KeyEvent
import org.nortador.desktopapp.device.data.DiceResultDTO
import org.nortador.sharedui.dice.domain.DiceResult
import org.nortador.sharedui.viewmodels.usecases.HideDiceUseCase
import org.nortador.sharedui.viewmodels.usecases.ShowDiceUseCase

/**
 * Shows the dice the cloud rolled (SHOW_DICE with a "results" list of sides and result) and hides them
 * on CLOSE. Both need the dice feature flag.
 */
class DiceAgent(
    private val showDiceUseCase: ShowDiceUseCase,
    private val hideDiceUseCase: HideDiceUseCase,
    private val remoteConfig: RemoteConfig,
    private val dispatcherProvider: DispatcherProvider,
    private val json: Json,
) : DesktopAppAgent {
    companion object {
        const val AGENT_NAME = "DesktopDiceAgent"
        const val AGENT_VERSION = "1.0.0"
        const val SHOW_DICE_ACTION = "SHOW_DICE"
        const val CLOSE_INTENT = "CLOSE"
        const val RESULTS_PARAM = "results"
    }

    override val agentName: String = AGENT_NAME
    override var agentVersion: String = AGENT_VERSION
    override val managedShortPressKeyCodes: Set<KeyCode> = emptySet()

    private fun isEnabled() = remoteConfig.get()?.enableDice == true

    override suspend fun handleAction(action: Action, actionContext: ActionContext) {
        val results = action.params?.get(RESULTS_PARAM)
        if (action.action != SHOW_DICE_ACTION || results == null || !isEnabled()) {
            return super.handleAction(action, actionContext)
        }
        val dice = json.decodeFromJsonElement<List<DiceResultDTO>>(results).map { DiceResult(it.sides, it.result) }
        withContext(dispatcherProvider.io()) { showDiceUseCase(dice) }
    }

    override suspend fun handleIntent(intent: Intent, intentContext: IntentContext) {
        if (intent.intent != CLOSE_INTENT || !isEnabled()) return super.handleIntent(intent, intentContext)
        withContext(dispatcherProvider.io()) { hideDiceUseCase() }
    }

    override suspend fun handleKeyEvent(event: KeyEvent) = throw UnsupportedOperationException()
}

fun configureDiceAgentJson(builder: JsonBuilder) {
    builder.ignoreUnknownKeys = true
}
