/*
 * Answers the help and teacher guide intents by asking the internal browser agent to open the
 * configured help URL. It owns no key codes and rejects key events outright.
 */
package org.nortador.desktopapp.coresdk.agent.impl

import org.nortador.agent.Intent
import org.nortador.agent.IntentContext
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.agent.DesktopAppAgent
import org.nortador.desktopapp.coresdk.agent.InternalBrowserAgent
import org.nortador.desktopapp.coresdk.agent.buildOpenUrlAction
import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.coresdk.rcu.KeyEvent

class HelpAgent(
    private val stageConfig: StageConfig,
    private val internalBrowserAgent: InternalBrowserAgent
) : DesktopAppAgent {

    companion object {
        const val HELP_INTENT = "HELP"
        const val TEACHER_GUIDE_INTENT = "TEACHER_GUIDE"
    }

    override val agentName: String = "Help"

    override var agentVersion: String = "1.1.0"

    override val managedKeyCodes: Set<KeyCode>
        get() = emptySet() // as this agent doesn't directly handle key events, skip adding any

    override suspend fun handleIntent(intent: Intent, intentContext: IntentContext) {
        // Both intent names open the same helpUrl from the environment config. Any other intent
        // goes to the default handling in DesktopAppAgent.
        when (intent.intent) {
            HELP_INTENT, TEACHER_GUIDE_INTENT -> internalBrowserAgent.handleInternalAction(
                buildOpenUrlAction(stageConfig.environmentConfig.helpUrl)
            )

            else -> super.handleIntent(intent, intentContext)
        }
    }

    /**
     * Always throws. A caller that routes a key here gets UnsupportedOperationException.
     */
    override suspend fun handleKeyEvent(event: KeyEvent) {
        throw UnsupportedOperationException()
    }
}
