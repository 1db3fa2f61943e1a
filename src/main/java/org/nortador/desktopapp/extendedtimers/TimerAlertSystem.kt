package org.nortador.desktopapp.extendedtimers

import org.nortador.agent.IntentContext
import org.nortador.timers.AlertSystem

/**
 * Shows the user why the timers agent refused an intent, as a blocked render of the message.
 */
class TimerAlertSystem : AlertSystem {
    override suspend fun intentBlocked(message: String, intentContext: IntentContext) {
        intentContext.renderBlocked(message)
    }
}
