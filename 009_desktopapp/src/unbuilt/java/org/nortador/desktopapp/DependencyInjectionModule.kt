package org.nortador.desktopapp

import java.io.File
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.Qualifier
import org.koin.dsl.module
import org.nortador.common.crashreporter.CrashReporter
import org.nortador.desktopapp.log.LogsDirectoryPackager

const val DESKTOP_APP_LOG_LAYOUT = "DesktopAppLogLayout"

const val DESKTOP_METRICS_LOG_LAYOUT = "DesktopMetricsLogLayout"

const val METRIC_PRODUCER_ID = "DesktopApp"

// Modules for Koin are defined below
val startupModule = module {

    single { StartupSettingsRepository() }
}

/**
 * Reports a throwable to Sentry with logs attached.
 * Creates a zip file of the logs directory before reporting.
 */
fun reportToSentryWithLogs(ex: Throwable) {
    val logsDirectoryPackager: LogsDirectoryPackager = getKoinInstance()
    // createTempFile makes a uniquely named empty file in the system temp directory, so concurrent
    // reports don't overwrite each other's archive.
    val logsZipFile = File.createTempFile("logs-", ".zip")
    // The zip must be fully written before its path is handed to the crash reporter.
    logsDirectoryPackager.zipLogs(logsZipFile)
    CrashReporter.instance.captureExceptionWithLogs(ex, logsZipFile.absolutePath)
}

val desktopAppModule = module {

    // Built on first resolution; later lookups return that same instance.
    single { (buildInfo: CommonBuildInfo) ->
        LogsDirectoryPackager(
            buildInfo = get<CommonBuildInfo>(),
            targetDirectoryPath = "nortador${platformPaths.fileDirectoryDelimiter}logs",
            paths = platformPaths,
        )
    }
}

// Resolves an instance from Koin outside of a KoinComponent, passing params as injection parameters.
inline fun <reified T : Any> getKoinInstance(params: Any? = null): T {
    return object : KoinComponent {
        /**
         * inject is lazy, so reading value at once resolves the definition during this call.
         */
        val value: T by inject { parametersOf(params) }
    }.value
}

// Same as getKoinInstance, but resolves the definition registered under the given qualifier.
inline fun <reified T : Any> getQualifiedKoinInstance(qualifier: Qualifier, params: Any? = null): T {
    return object : KoinComponent {
        val value: T by inject(qualifier) { parametersOf(params) }
    }.value
}
