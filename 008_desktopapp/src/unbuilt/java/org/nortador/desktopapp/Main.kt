/*
 * Boots the desktop app. main prepares the macOS UI mode and JavaFX exit policy, then starts Koin
 * and resolves config, logging and metrics. It stops early when another instance holds the mutex
 * or the port, and otherwise hands control to the JavaFX application. initOrUpdateCrashReporter
 * sets up crash reporting and a default uncaught-exception handler that shows a dialog before
 * exiting. exitDueToOtherDARunning picks the exit status and dialog for a blocked start, and a
 * shutdown hook flushes metrics as the process ends.
 */
package org.nortador.desktopapp

import java.awt.Toolkit
import javafx.application.Application
import javafx.application.Platform
import kotlin.system.exitProcess
import kotlinx.coroutines.runBlocking
import mu.KLogger
import mu.KotlinLogging
import org.koin.core.context.startKoin
import org.koin.core.parameter.parametersOf
import org.koin.core.qualifier.named
import org.koin.java.KoinJavaComponent
import org.nortador.common.crashreporter.CrashReporter
import org.nortador.desktopapp.config.AppConfig
import org.nortador.desktopapp.crashreporter.LoadCrashReporterRegionEagerly
import org.nortador.desktopapp.crashreporter.mapToCrashReporterRegion
import org.nortador.desktopapp.log.LogbackService
import org.nortador.desktopapp.metrics.Metric
import org.nortador.desktopapp.metrics.MetricName
import org.nortador.desktopapp.os.AppDataDirectory
import org.nortador.desktopapp.os.AppErrorExit
import org.nortador.desktopapp.os.DialogType
import org.nortador.desktopapp.os.ExitStatus
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.service.OtherDARunningService
import org.nortador.sharedui.regionselection.Region
import org.nortador.sharedui.res.Strings

fun main(args: Array<String>) {
  // This must run before any AWT or JavaFX code so the system property is read when the toolkit
  // first initializes.
  if (HostOS.hostOs.isMacOS) overlayFullScreenApps()

  // With implicit exit off, closing the last window leaves the JavaFX runtime running, so the app
  // ends only through an explicit exit.
  Platform.setImplicitExit(false)

  startKoin {
    modules(startupModule)
  }

  val appConfig = KoinJavaComponent.get<AppConfig>(AppConfig::class.java, named("static")) { parametersOf(null) }
  // The app name comes from the static config resolved above, so these properties exist only from
  // this point on; AppDataDirectory.init likewise needs that config.
  KoinJavaComponent.getKoin().setProperty("appname", appConfig.appName)
  KoinJavaComponent.getKoin().setProperty("appargs", args)
  AppDataDirectory.init(appConfig)

  val logService = KoinJavaComponent.get<LogbackService>(LogbackService::class.java, null) { parametersOf(null) }
  val metrics = Metric.instance()
  installMetricsFlushHook(metrics, logService)

  val otherDARunningService =
    KoinJavaComponent.get<OtherDARunningService>(OtherDARunningService::class.java, null) { parametersOf(null) }

  // Exit if another instance is running, before the app is properly initialized
  runBlocking {
    // runBlocking is needed because exitDueToOtherDARunning is a suspend function and main is not.
    if (otherDARunningService.isMutexOwnedByAnotherInstance() || otherDARunningService.isNortadorPortInUse())
      exitDueToOtherDARunning(KotlinLogging.logger(logService.getCrashLogger()), otherDARunningService, Metric.instance())
  }

  Application.launch(OriginApplication::class.java)
}

private fun overlayFullScreenApps() {
  System.setProperty("apple.awt.UIElement", "true")
  // Fetching the default toolkit forces AWT to initialize now, while apple.awt.UIElement is
  // already set.
  Toolkit.getDefaultToolkit()
}

fun initOrUpdateCrashReporter(appConfig: AppConfig, region: Region? = null): CrashReporter {
  // While initialize runs, any uncaught exception just shuts down the JavaFX platform.
  Thread.setDefaultUncaughtExceptionHandler { _, _ -> Platform.exit() }

  val crashReporter = CrashReporter.instance

  crashReporter.initialize(appConfig.appVersion, appConfig.appEnv.name) {
    // An explicit region takes priority; when it is null, the crash reporter region is loaded
    // eagerly instead.
    region?.mapToCrashReporterRegion() ?: LoadCrashReporterRegionEagerly()()
  }

  // This captures whatever handler is current after initialize, so the dialog handler below can
  // chain to it before exiting.
  val previousUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()
  Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
    val dialogMessage = String.format(Strings.DIALOG_CRASH_MESSAGE, throwable.message)
    AppErrorExit.exitWithDialog(ExitStatus.UnhandledException, dialogMessage) {
      previousUncaughtExceptionHandler?.uncaughtException(thread, throwable)
      exitProcess(ExitStatus.UnhandledException.status)
    }
  }

  return crashReporter
}

suspend fun exitDueToOtherDARunning(logger: KLogger, otherDARunningService: OtherDARunningService, metrics: Metric) {
  // In this case the launch brings the running Origin window forward. The process exits quietly on
  // success and shows an informational dialog on failure.
  if (otherDARunningService.isMutexOwnedByAnotherInstance() || otherDARunningService.isAnotherOriginInstance()) {
    metrics.counterIncrement(MetricName.APP_ERROR_START_ORIGIN_RUNNING)
    metrics.counterIncrement(MetricName.APP_ERROR_START)
    logger.warn("Another Nortador Origin instance is running, trying to bring the other instance to the front...")
    val success = otherDARunningService.bringOtherOriginInstanceToFront()

    if (!success) {
      AppErrorExit.exitWithDialog(
        ExitStatus.OtherSoloInstance,
        DialogType.Informational,
        Strings.DIALOG_OTHER_INSTANCE_ORIGIN_MESSAGE
      )
    } else {
      AppErrorExit.exit(ExitStatus.OtherSoloInstance)
    }
  }

  // Each case counts its own metric plus the shared APP_ERROR_START counter.
  if (otherDARunningService.isSCInstance()) {
    metrics.counterIncrement(MetricName.APP_ERROR_START_SC_RUNNING)
    metrics.counterIncrement(MetricName.APP_ERROR_START)
    logger.error("Unable to start Nortador Origin app because SC DA is running")
    AppErrorExit.exitWithDialog(ExitStatus.OtherSCInstance, Strings.DIALOG_OTHER_INSTANCE_SC_MESSAGE)
  }

  // This is the fallback for a blocked start that matched neither check above, and it is reported
  // as an unknown web server error.
  metrics.counterIncrement(MetricName.APP_ERROR_START_SERVER)
  metrics.counterIncrement(MetricName.APP_ERROR_START)
  logger.error("Unable to start DesktopApp properly. Something failed")
  AppErrorExit.exitWithDialog(ExitStatus.WebServerUnknownError, Strings.DIALOG_UNKNOWN_WEBSERVER_ERROR_MESSAGE)
}

private fun installMetricsFlushHook(metrics: Metric, logService: LogbackService) {
  Runtime.getRuntime().addShutdownHook(
    Thread(
      {
        metrics.flush()
        // The metrics appender is stopped only after flush, so the flushed records still pass
        // through it; a missing appender is skipped.
        logService.getAppenderByLoggerName(logService.getMetricsLogger())?.stop()
        Thread.sleep(1000)
      },
      "metrics-flush-shutdown-thread"
    )
  )
}
