/*
 * Entry point that starts the desktop app in a fixed order. It loads configuration, sets up crash
 * reporting, the data directory, the logging bridge and the splash screen, then runs the early
 * startup hooks in two phases around Koin startup. After a single-instance check, it gathers
 * Koin-provided services into an AppInitializer that brings up the UI. Any exception thrown during
 * startup reaches one handler, which logs it or reports it as a crash and then exits with an error
 * dialog.
 */
package org.nortador.desktopapp

import com.sksamuel.hoplite.ConfigFailure
import com.sksamuel.hoplite.fp.Validated
import jetbrains.exodus.ExodusException
import kotlinx.coroutines.runBlocking
import mu.KLogger
import mu.KotlinLogging
import org.koin.core.context.startKoin
import org.koin.java.KoinJavaComponent
import org.nortador.common.crashreporter.CrashReporter
import org.nortador.desktopapp.config.AppConfig
import org.nortador.desktopapp.config.getAppConfigLoaderBuilder
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.crashreporter.CrashReporterPostInitializationSetup
import org.nortador.desktopapp.http.HttpServer
import org.nortador.desktopapp.log.LogbackService
import org.nortador.desktopapp.metrics.Metric
import org.nortador.desktopapp.metrics.MetricName
import org.nortador.desktopapp.os.AppDataDirectory
import org.nortador.desktopapp.os.AppErrorExit
import org.nortador.desktopapp.os.DialogType
import org.nortador.desktopapp.os.ExitStatus
import org.nortador.desktopapp.providers.HardwareProviders
import org.nortador.desktopapp.service.OtherDARunningService
import org.nortador.desktopapp.startup.HookComposite
import org.nortador.desktopapp.startup.early.StartUpHook
import org.nortador.desktopapp.startup.early.StartUpHookComposite
import org.nortador.desktopapp.startup.early.impl.MacOsArchitectureValidator
import org.nortador.desktopapp.startup.early.impl.MacOsDockIconStarter
import org.nortador.desktopapp.startup.early.impl.NativeLibrariesManager
import org.nortador.desktopapp.startup.early.impl.PreferencesMigrator
import org.nortador.desktopapp.storage.DeviceDataDao
import org.nortador.desktopapp.storage.PersistentConfigDao
import org.nortador.sharedui.splash.SplashScreen
import org.nortador.sharedui.utils.UIHelper
import org.nortador.sharedui.viewmodels.usecases.ObserveWebServerStartedUseCase
import org.nortador.solouihelper.SoloUIHelper
import org.slf4j.bridge.SLF4JBridgeHandler

fun main() {
    runBlocking {
        try {
            // The result is a Validated value and not a thrown error, so a bad config does not
            // abort here; initCrashReporter and AppDataDirectory.init each receive it unchanged.
            val appConfig = getAppConfigLoaderBuilder().loadConfig<AppConfig>()

            // The crash reporter is set up before anything else can fail, so the catch block below
            // can still capture exceptions from every later step.
            val crashReporter = initCrashReporter(appConfig)

            AppDataDirectory.init(appConfig)
            // Route java.util.logging output through SLF4J.
            SLF4JBridgeHandler.removeHandlersForRootLogger()
            // Root handlers are removed before installing the bridge, so java.util.logging records
            // are not printed a second time by the default console handler.
            SLF4JBridgeHandler.install()

            // This allows for mac os to draw windows over other apps' full-screen windows
            SoloUIHelper().allowOverFullScreenApps()

            // Show splash screen
            SplashScreen.launch()

            // Run T0 hooks
            val hooks =
                arrayOf<StartUpHook>(
                    MacOsArchitectureValidator(),
                    PreferencesMigrator(),
                    NativeLibrariesManager(),
                    MacOsDockIconStarter(),
                )
            // One composite serves both phases: runT0 runs before Koin exists, so those hooks
            // cannot resolve injected instances, while runT1 runs after startKoin.
            val startUpHookComposite = StartUpHookComposite(hooks.toList())
            startUpHookComposite.runT0()

            // Resolve Koin dependencies
            startKoin(appDeclaration = koinConfiguration)

            // Run T1 hooks
            startUpHookComposite.runT1()

            // This and every later getKoinInstance call depend on startKoin having already run
            // above.
            val uiHelper = getKoinInstance<UIHelper>()
            uiHelper.setWindowFlags()

            // Call after koin initialization of properties
            getKoinInstance<CrashReporterPostInitializationSetup>().invoke()

            val nativeLibrariesFolder = NativeLibrariesManager.getNativeLibrariesFolder()

            val logService = getKoinInstance<LogbackService>()

            // This one Metric instance is shared by the shutdown hook, the instance check and the
            // AppInitializer.
            val metrics = Metric.instance()
            // Flush metrics when the JVM shuts down.
            installMetricsFlushHook(metrics, logService)

            // Check if another instance of DA is running
            val otherDARunningService = getKoinInstance<OtherDARunningService>()
            // Either a held mutex or a busy port is enough to stop startup.
            // exitDueToOtherDARunning then checks again to decide which exit message to show, so a
            // busy port with no detected instance ends in the web-server error branch.
            if (otherDARunningService.isMutexOwnedByAnotherInstance() ||
                otherDARunningService.isNortadorPortInUse()
            ) {
                exitDueToOtherDARunning(KotlinLogging.logger(logService.crashLogger), otherDARunningService, metrics)
            }

            val httpServer = getKoinInstance<HttpServer>()
            val hookComposite = getKoinInstance<HookComposite>()
            val applicationConfig = getKoinInstance<StageConfig>().applicationConfig
            val persistentConfigDao = getKoinInstance<PersistentConfigDao>()
            val deviceDataDao = getKoinInstance<DeviceDataDao>()
            val observeWebServerStartedUseCase = getKoinInstance<ObserveWebServerStartedUseCase>()
            val otherDARunningServiceInstance = getKoinInstance<OtherDARunningService>()
            // If the "datadir" property is missing, the non-null assertion throws, and the catch
            // block turns that into the generic error dialog.
            val dataDir = KoinJavaComponent.getKoin().getProperty<String>("datadir")!!
            val hardwareProviders = getKoinInstance<HardwareProviders>(nativeLibrariesFolder.toString())
            val soloAppWrapper = getKoinInstance<SoloAppWrapper>()
            val uiHelperInstance = getKoinInstance<UIHelper>()
            // This is read after runT0 has run PreferencesMigrator, so it reflects the migration
            // that hook performed.
            val migrationResult = PreferencesMigrator.migrationResult
            val initializer =
                AppInitializer(
                    soloAppWrapper = soloAppWrapper,
                    httpServer = httpServer,
                    hookComposite = hookComposite,
                    applicationConfig = applicationConfig,
                    persistentConfigDao = persistentConfigDao,
                    deviceDataDao = deviceDataDao,
                    observeWebServerStartedUseCase = observeWebServerStartedUseCase,
                    otherDARunningService = otherDARunningServiceInstance,
                    logbackService = logService,
                    dataDir = dataDir,
                    metrics = metrics,
                    hardwareProviders = hardwareProviders,
                    uiHelper = uiHelperInstance,
                    migrationResult = migrationResult,
                )

            // Initialize UI and start the app.
            initializer.initializeUIAndStart()
            crashReporter.leaveBreadcrumb("App started")
        } catch (e: Exception) {
            // If Koin never started or cannot build the service, a fresh LogbackService is used so
            // the crash logger is still available.
            val logService = runCatching { getKoinInstance<LogbackService>() }.getOrElse { LogbackService() }
            val otherDARunningService = runCatching { getKoinInstance<OtherDARunningService>() }.getOrNull()
            // Both conditions must hold: an ExodusException somewhere in the cause chain, and a
            // confirmed other Origin instance. When the service could not be resolved, the
            // null-safe comparison yields false and the normal crash path is taken.
            val causedByExodusException = isCausedByExodusException(e) && otherDARunningService?.isAnotherOriginInstance() == true

            if (causedByExodusException) {
                KotlinLogging.logger {}.warn { "Another Nortador Origin instance is already using the data store" }
            } else {
                KotlinLogging
                    .logger(logService.crashLogger)
                    .error("Could not start Nortador Origin App, or uncaught exception: ${e.message}", e)

                CrashReporter.getInstance().captureException(e)
            }

            // The start-error counter is incremented on both branches, so a data-store conflict is
            // counted as a failed start too.
            Metric.instance().counterIncrement(MetricName.APP_ERROR_START)

            // The exception message fills the %1$s slot; a null message appears as the text
            // "null".
            AppErrorExit.exitWithDialog(
                ExitStatus.UnhandledException,
                String.format(
                    "Nortador Origin has quit unexpectedly.\nPlease relaunch the app.\n\n" +
                        "Error code: %1\$s",
                    e.message,
                ),
            )
        }
    }
}

/**
 * An invalid config does not block crash reporting: fold maps the failure side to the pair
 * ("unknown", "unknown").
 */
private fun initCrashReporter(appConfig: Validated<ConfigFailure, AppConfig>): CrashReporter {
    val (appVersion, environment) =
        appConfig.fold(
            { "unknown" to "unknown" },
            { it.appVersion to it.environment },
        )
    val crashReporter = CrashReporter.getInstance()
    crashReporter.initialize(appVersion, environment)
    return crashReporter
}

/**
 * The branches are checked in a fixed order: another Origin instance (mutex or origin check)
 * first, then the SC app, and anything else is treated as a web-server start failure. Each branch
 * increments its own counter plus APP_ERROR_START and then exits.
 */
suspend fun exitDueToOtherDARunning(
    logger: KLogger,
    otherDARunningService: OtherDARunningService,
    metrics: Metric,
) {
    if (otherDARunningService.isMutexOwnedByAnotherInstance() ||
        otherDARunningService.isAnotherOriginInstance()
    ) {
        metrics.counterIncrement(MetricName.APP_ERROR_START_ORIGIN_RUNNING)
        metrics.counterIncrement(MetricName.APP_ERROR_START)

        logger.warn("Another Nortador Origin instance is running, trying to bring the other instance to the front...")
        // When the other instance comes to the front, this process exits without a dialog; a
        // dialog is shown only when that attempt fails.
        if (!otherDARunningService.bringOtherOriginInstanceToFront()) {
            // Unable to bring other instance to front, which means DA might be not responding
            AppErrorExit.exitWithDialog(
                ExitStatus.OtherSoloInstance,
                DialogType.Informational,
                "Multiple instances of the Nortador App are running.\n" +
                    "Please ensure there is only one instance running.\n" +
                    "Contact support@company.example if the problem persists.",
            )
        } else {
            AppErrorExit.exit(ExitStatus.OtherSoloInstance)
        }
    } else if (otherDARunningService.isSCInstance()) {
        metrics.counterIncrement(MetricName.APP_ERROR_START_SC_RUNNING)
        metrics.counterIncrement(MetricName.APP_ERROR_START)

        logger.error("Unable to start Nortador Origin app because SC DA is running")
        AppErrorExit.exitWithDialog(
            ExitStatus.OtherSCInstance,
            "The Nortador Symphony app is detected. Please\nquit it to launch the Origin app.",
        )
    } else {
        metrics.counterIncrement(MetricName.APP_ERROR_START_SERVER)
        metrics.counterIncrement(MetricName.APP_ERROR_START)

        logger.error("Unable to start DesktopApp properly. Something failed")
        AppErrorExit.exitWithDialog(
            ExitStatus.WebServerUnknownError,
            "Internal error: web server failed to start.\nPlease restart the app or contact your" +
                "\nIT admin for further assistance.",
        )
    }
}

/**
 * Walks the cause chain starting at e and returns true at the first ExodusException it finds.
 */
private fun isCausedByExodusException(e: Exception): Boolean {
    var exception: Throwable? = e
    while (exception !is ExodusException) {
        when (exception) {
            // At the end of the chain, exception is null and null?.cause is also null, so this
            // branch matches and returns false. It also returns false for a throwable whose cause
            // is itself.
            exception?.cause -> return false
            else -> exception = exception?.cause
        }
    }
    return true
}

private fun installMetricsFlushHook(
    metrics: Metric,
    logService: LogbackService,
) {
    // The hook only runs when the JVM shuts down; it flushes buffered metrics and then stops the
    // metrics appender.
    Runtime.getRuntime().addShutdownHook(
        Thread(
            {
                metrics.flush()
                // The appender is stopped after flush so that the flushed entries can still be
                // written; a null appender lookup is skipped by the safe call.
                logService.getAppenderByLoggerName(logService.metricsLogger)?.stop()
                // Give pending metric uploads a moment to complete before exiting.
                Thread.sleep(1000)
            },
            "metrics-flush-shutdown-thread",
        ),
    )
}
