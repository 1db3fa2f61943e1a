/*
 * Implements AnalyticsLogger by handing each event to a background coroutine on an IO dispatcher.
 * That coroutine merges the current analytics context into the event and then tracks it. With the
 * default scope, a SupervisorJob keeps one failed launch from cancelling the others, and the
 * exception handler logs the failure. The default tracker exports each event to the logger at info
 * level.
 */
package org.nortador.core.analytics

import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.nortador.common.coroutines.DefaultDispatcherProvider
import org.nortador.dataplatform.EventBuilder
import org.nortador.dataplatform.EventTracker
import org.nortador.dataplatform.encryptor.NullEncryptor
import org.nortador.dataplatform.exporter.CallbackOutputExporter
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * [DefaultAnalyticsLoggerImpl] responsible for logging.
 */
class DefaultAnalyticsLoggerImpl(
    private val producerId: String = "CoreSdk",
    private val analyticsContext: AnalyticsContextState = AnalyticsContextState(),
    private val logger: Logger = LoggerFactory.getLogger(AnalyticsLogger::class.java.simpleName),
    private val scope: CoroutineScope = CoroutineScope(
        DefaultDispatcherProvider().io() + SupervisorJob() + CoroutineExceptionHandler { _, throwable ->
            logger.error("Failed to log analytics event", throwable)
        }
    ),
    private val tracker: EventTracker = EventTracker(producerId, NullEncryptor(), CallbackOutputExporter { logger.info(it.toString()) }),
) : AnalyticsLogger {
    /**
     * @param eventBuilder an object of [EventBuilder] to perform actions.
     * Constructs a predefined event to the [EventTracker] registered.
     * @see EventTracker for more details
     */
    override fun log(eventBuilder: EventBuilder) {
        // log returns at once, so the event may not be tracked yet, and changing eventBuilder
        // after the call can race with this coroutine.
        scope.launch {
            // The context is read when the coroutine runs, not when log was called.
            eventBuilder.addAll(analyticsContext.state.value)
            // An exception thrown here goes to the scope's exception handler instead of to the
            // caller of log.
            tracker.track(eventBuilder)
        }
    }
}
