/*
 * Suppresses repeated presses of tracked keys: each tracked code keeps its last accepted time
 * behind its own mutex, and a press passes only when more than the configured interval has elapsed
 * since then, while untracked codes always pass.
 */
package org.nortador.desktopapp.coresdk.rcu.impl

import java.util.Calendar
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import mu.KotlinLogging
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.coresdk.rcu.KeyCode
import org.nortador.desktopapp.coresdk.rcu.KeyEventDampener

class KeyEventDampenerImpl(
    keyCodes: Set<KeyCode>,
    private val config: StageConfig,
) : KeyEventDampener {

    private val keyCodesMap = keyCodes.associateWith { DampenerValue() }.toMutableMap()

    private val logger = KotlinLogging.logger { }

    override suspend fun allow(code: KeyCode): Boolean {
        if (!keyCodesMap.containsKey(code)) {
            return true
        }

        val value = keyCodesMap.getValue(code)

        return value.mutex.withLock {
            val currentTimestamp = Calendar.getInstance().timeInMillis
            // With an interval of 300, last accepted at 1000, a press at 1300 is rejected and
            // leaves 1000 stored, and one at 1301 is accepted.
            val result = (currentTimestamp - value.timestamp) > config.applicationConfig.intervalBetweenConsecutiveKeyPresses
            if (result) {
                value.timestamp = currentTimestamp
            } else {
                logger.debug { "Code: $code will not be processed as it is multiple times pressed" }
            }

            result
        }
    }

    private class DampenerValue {
        val mutex = Mutex()
        /**
         * Zero makes the first press pass whenever the interval is below the current epoch
         * milliseconds.
         */
        var timestamp: Long = 0L
    }
}
