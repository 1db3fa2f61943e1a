package org.nortador.desktopapp.startup.impl

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.launch
import org.nortador.desktopapp.coresdk.rcu.KeyEvent
import org.nortador.desktopapp.os.UserActivityFile
import org.nortador.desktopapp.startup.Hook

/**
 * Hook to track user activity.
 *
 * This hook:
 * - Monitors key events from the RCU or keyboard
 * - Records activity for every received key event
 * - Does NOT execute actual key actions
 *
 * @param keyEventPropagator Flow of key events from the RCU/keyboard
 * @param scheduleTimeInMs Schedule time for this hook
 */
class UserActivityTrackingHook(
    private val keyEventPropagator: Flow<KeyEvent>,
    scheduleTimeInMs: Long
) : Hook(scheduleTimeInMs) {

    /**
     * SupervisorJob keeps one failed child from cancelling the whole scope, and the IO dispatcher
     * keeps activity recording off the caller's thread.
     */
    private val hookScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override suspend fun internalInitialize() {
        // Start collecting key events in background
        hookScope.launch {
            // The event value is ignored, so every emission counts as activity. Collection runs
            // until the flow completes, and initialize returns without waiting for it.
            keyEventPropagator.collect {
                UserActivityFile.recordActivity()
            }
        }
    }

    override suspend fun internalExecute() {
        // No execution logic needed - just track activity via flow collection
    }
}
