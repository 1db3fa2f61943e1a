/*
 * Shows, hides and undoes the Spotlight UI in response to intents and BACK key events. Both OPEN
 * and the BACK-key undo depend on the remote config flag enableSpotlight, which is read fresh on
 * every event. CLOSE calls the hide use case whether or not the flag is set. Other intents, and
 * OPEN while the flag is off, go to the DesktopAppAgent default handleIntent.
 */
package org.nortador.desktopapp.coresdk.agent.impl

import org.nortador.agent.Intent
import org.nortador.agent.IntentContext
import org.nortador.agent.KeyEventAction
import org.nortador.desktopapp.config.remote.RemoteConfig
import org.nortador.desktopapp.coresdk.agent.DesktopAppAgent
import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.coresdk.rcu.KeyEvent
import org.nortador.sharedui.viewmodels.usecases.HideSpotlightUseCase
import org.nortador.sharedui.viewmodels.usecases.ShowSpotlightUseCase
import org.nortador.sharedui.viewmodels.usecases.UndoSpotlightUseCase

/**
 * Simple desktop agent to open/close the Spotlight UI.
 * Listens for `OPEN` and `CLOSE` intents.
 */
class SpotlightAgent(
    private val showSpotlightUseCase: ShowSpotlightUseCase,
    private val hideSpotlightUseCase: HideSpotlightUseCase,
    private val undoSpotlightUseCase: UndoSpotlightUseCase,
    private val remoteConfig: RemoteConfig
) : DesktopAppAgent {
    companion object {
        const val AGENT_NAME = "DesktopSpotlightAgent"
        const val AGENT_VERSION = "1.0.0"
    }

    override val agentName: String = AGENT_NAME
    override var agentVersion: String = AGENT_VERSION

    /**
     * BACK is the only key code this agent declares as a managed short press.
     */
    override val managedShortPressKeyCodes: Set<KeyCode>
        get() = setOf(KeyCode.BACK)

    override suspend fun handleKeyEvent(event: KeyEvent) {
        when (event.keyCode) {
            KeyCode.BACK -> {
                // Only the Up action triggers an undo, so Down events for BACK do nothing.
                if (event.keyAction == KeyEventAction.Up) {
                    // The comparison with true treats a null config or a null flag as disabled.
                    val enableSpoltlight = remoteConfig.get()?.enableSpotlight == true
                    if (enableSpoltlight) {
                        undoSpotlightUseCase.invoke()
                    }
                }
            }

            else -> {
            }
        }
    }

    override suspend fun handleIntent(intent: Intent, intentContext: IntentContext) {
        // Intent names are matched exactly, so a lowercase "open" goes to the default handler.
        when (intent.intent) {
            "OPEN" -> {
                val enableSpoltlight = remoteConfig.get()?.enableSpotlight == true
                if (enableSpoltlight) {
                    openSpotlight()
                } else {
                    // With the flag off, OPEN is handled as if it were an unrecognized intent.
                    super.handleIntent(intent, intentContext)
                }
            }

            "CLOSE" -> closeSpotlight()

            else -> {
                super.handleIntent(intent, intentContext)
            }
        }
    }

    private fun openSpotlight() {
        showSpotlightUseCase.invoke()
    }

    private fun closeSpotlight() {
        hideSpotlightUseCase.invoke()
    }
}
