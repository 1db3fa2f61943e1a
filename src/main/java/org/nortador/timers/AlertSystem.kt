package org.nortador.timers

import org.nortador.agent.IntentContext

/** Tells the user why the timers agent refused an intent. */
interface AlertSystem {
    suspend fun intentBlocked(message: String, intentContext: IntentContext)
}
