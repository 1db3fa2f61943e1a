package org.nortador.common.crashreporter

import java.util.concurrent.ConcurrentLinkedDeque
import mu.KotlinLogging

private val logger = KotlinLogging.logger {}

/**
 * Process-wide crash reporter. No crash service is configured, so reports go to the log,
 * each with the breadcrumbs left before it.
 */
class CrashReporter private constructor() {

    companion object {
        private const val MAX_BREADCRUMBS = 50

        @JvmField
        val instance = CrashReporter()

        fun getInstance(): CrashReporter = instance
    }

    private val breadcrumbs = ConcurrentLinkedDeque<String>()

    @Volatile
    private var release: String? = null

    /**
     * [region] is read on every report, so a region chosen later is reported too.
     */
    @Volatile
    private var region: () -> Any? = { null }

    fun initialize(appVersion: String, environment: String, region: () -> Any? = { null }) {
        release = "$appVersion ($environment)"
        this.region = region
        logger.info { "Crash reporter initialized for $release" }
    }

    fun leaveBreadcrumb(message: String) {
        breadcrumbs.addLast(message)
        while (breadcrumbs.size > MAX_BREADCRUMBS) breadcrumbs.pollFirst()
    }

    fun captureException(throwable: Throwable) {
        logger.error(throwable) { "Captured exception ${context()}" }
    }

    fun captureExceptionWithLogs(throwable: Throwable, logsZipPath: String) {
        logger.error(throwable) { "Captured exception, logs in $logsZipPath ${context()}" }
    }

    fun captureFatalWithThreadDump(message: String, threadDump: Any, tags: Map<String, String>) {
        logger.error { "FATAL $message $tags ${context()}\n$threadDump" }
    }

    private fun context() = "[release=$release, region=${runCatching { region() }.getOrNull()}, breadcrumbs=$breadcrumbs]"
}
