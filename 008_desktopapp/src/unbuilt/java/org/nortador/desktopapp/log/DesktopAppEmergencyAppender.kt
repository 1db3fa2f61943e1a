/*
 * Buffers log events in local storage and later replays them to CloudWatch appenders. Logback
 * calls append, which queues work on a private single-thread coroutine scope; that work restores
 * the event's real timestamp, drops events four or more days old and stores the rest through the
 * LoggingEventDao from Koin's root scope. LogbackService calls pollEventsToCloudwatch, which reads
 * stored events in batches and hands each one to the CloudWatch appender chosen for its logger
 * name. The shared logsToPoll flag connects the two paths, telling the service whether a poll is
 * worth starting.
 */
package org.nortador.desktopapp.log

import ch.qos.logback.classic.spi.ILoggingEvent
import ch.qos.logback.classic.spi.LoggingEvent
import ch.qos.logback.core.AppenderBase
import java.lang.System.currentTimeMillis
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.time.Duration.Companion.days
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import org.koin.java.KoinJavaComponent.getKoin
import org.nortador.desktopapp.storage.LoggingEventDao

internal class DesktopAppEmergencyAppender : AppenderBase<ILoggingEvent>() {

    private val batchSize = 20
    /**
     * Starts true, so the first poll checks storage before any event has been appended in this
     * run.
     */
    private val logsToPoll = AtomicBoolean(true)
    /**
     * Four days is 345,600,000 ms.
     */
    internal val daysAllowedForLogging = 4.days.inWholeMilliseconds
    /**
     * With one thread, stored events are added in the order append received them.
     */
    private var appendExecutor = Executors.newSingleThreadExecutor()
    private var appendScope = CoroutineScope(
        appendExecutor.asCoroutineDispatcher()
    )

    override fun start() {
        // A shut-down executor accepts no new tasks, so without this a stop followed by start
        // would leave append with no thread to run on.
        if (appendExecutor.isShutdown) {
            appendExecutor = Executors.newSingleThreadExecutor()
            appendScope = CoroutineScope(appendExecutor.asCoroutineDispatcher())
        }
        super.start()
    }

    override fun stop() {
        // Appending is stopped before shutdown; shutdown still lets tasks already queued finish.
        super.stop()
        appendExecutor.shutdown()
    }

    override fun append(eventObject: ILoggingEvent) {
        appendScope.launch {
            restoreRealTimestampIfPresent(eventObject)
            if (isAllowedLog(eventObject)) {
                // Storage failures are swallowed, and the flag is set once the add has
                // completed.
                runCatching {
                    getLoggingEventDao().add(eventObject)
                    logsToPoll.set(true)
                }
            }
        }
    }

    /**
     * Repeats until getBatch returns an empty list, and cleans up storage only after a pass that
     * threw nothing.
     */
    fun pollEventsToCloudwatch() {
        val logbackService = getKoin().scopeRegistry.rootScope.get<LogbackService>()
        val loggingEventDao = getLoggingEventDao()
        // This is cleared before reading, so an event stored meanwhile sets it again; a failed
        // read or send sets it back, as stored events still wait.
        logsToPoll.set(false)
        try {
            do {
                val logEvents = loggingEventDao.getBatch(batchSize)
                logEvents.forEach { logEvent ->
                    logbackService.getAppenderByLoggerName(logEvent.loggerName)?.let {
                        // The age check is repeated here, so events that passed when stored but
                        // have since reached four days are not sent; events with no matching
                        // appender are skipped.
                        if (isAllowedLog(logEvent)) it.doAppend(logEvent)
                    }
                }
            } while (logEvents.isNotEmpty())
        } catch (e: Exception) {
            logsToPoll.set(true)
            throw e
        }
        loggingEventDao.cleanup()
    }

    /**
     * If the event carries a [REAL_TIMESTAMP_MDC] key-value pair, its value replaces the event's
     * timestamp and the pair is removed from the event.
     * */
    private fun restoreRealTimestampIfPresent(logEvent: ILoggingEvent) {
        // Only the concrete LoggingEvent lets the timestamp and key-value pairs be changed here;
        // other event types keep their own timestamp.
        if (logEvent is LoggingEvent) {
            logEvent.keyValuePairs?.firstOrNull {
                it.key == REAL_TIMESTAMP_MDC
            }?.let { timeStampPair ->
                logEvent.timeStamp = timeStampPair.value as Long
                logEvent.keyValuePairs.remove(timeStampPair)
            }
        }
    }

    /**
     * Example: an event stamped five days ago gives 432,000,000 ms, which is not below
     * 345,600,000, so it is rejected.
     */
    private fun isAllowedLog(logEvent: ILoggingEvent): Boolean =
        currentTimeMillis() - logEvent.timeStamp < daysAllowedForLogging

    fun areLogsToPoll(): Boolean = logsToPoll.get()

    private fun getLoggingEventDao(): LoggingEventDao {
        return getKoin().scopeRegistry.rootScope.get()
    }

    companion object {
        const val REAL_TIMESTAMP_MDC = "realTimestamp"
    }
}
