/*
 * Runs a subclass task repeatedly with a fixed pause between runs, or once, on its own coroutine
 * scope on the default dispatcher. initialize and run each launch a detached coroutine and return
 * at once, so run does not wait for initialization to finish. Each loop pass executes the task,
 * then waits in a deferred held in delayTask, which interruptDelay can cancel to start the next
 * pass early.
 */
package org.nortador.desktopapp.startup

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.slf4j.MDCContext
import mu.KotlinLogging

/**
 * Represents a hook or piece of code that runs with a fixed delay of
 * [scheduleInMs] each iteration, or only once when [oneShot] is set
 */
abstract class Hook(var scheduleInMs: Long, private val oneShot: Boolean = false) {
    private val scope = CoroutineScope(Dispatchers.Default)
    protected val logger = KotlinLogging.logger(this::class.qualifiedName ?: "Hook")
    private var delayTask: Deferred<Unit>? = null

    protected open suspend fun internalInitialize() {}
    protected abstract suspend fun internalExecute()

    suspend fun initialize() {
        scope.launch(MDCContext()) {
            try {
                internalInitialize()
            } catch (ex: Throwable) {
                logger.error(ex) { "Exception initializing hook" }
            }
        }
    }

    suspend fun run() {
        scope.launch(MDCContext()) {
            while (true) {
                runTask()
                if (oneShot) {
                    break
                }
                try {
                    coroutineScope {
                        // Kept in delayTask so interruptDelay can cut the wait short
                        val task = async {
                            // scheduleInMs is read on every pass, so changing it affects the next
                            // wait.
                            delay(scheduleInMs)
                        }
                        delayTask = task
                        task.await()
                    }
                } catch (e: Throwable) {
                    logger.debug { "Delay in hook has been interrupted" }
                }
            }
        }
    }

    private suspend fun runTask() {
        try {
            coroutineScope {
                async {
                    internalExecute()
                }.await()
            }
        } catch (e: Throwable) {
            logger.warn("Error in hook invocation: " + e.message, e)
        }
    }

    /**
     * Returns null before the first delay has begun.
     */
    fun interruptDelay(): Unit? =
        delayTask?.let {
            if (it.isActive) {
                it.cancel("Forced interruption of delay")
            }
        }
}
