/*
 * Starts the desktop app for JavaFX. start launches one coroutine on the IO dispatcher. It reads
 * the launch arguments from Koin, decides whether to show a splash, and sets up crash reporting
 * and logging. It runs the first phase of the startup hooks and settles the region, either by
 * defaulting it for updated installs or by asking the user. It then loads the UI Koin modules and
 * builds an AppInitializer whose callback opens the main stage. UI steps run through withContext
 * or launch on Dispatchers.JavaFx, and withContext makes the IO coroutine wait for the UI step to
 * finish.
 */
package org.nortador.desktopapp

import javafx.application.Application
import javafx.stage.Stage
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.javafx.JavaFx
import mu.KotlinLogging
import org.koin.core.qualifier.named
import org.koin.core.context.loadKoinModules
import org.koin.java.KoinJavaComponent
import org.nortador.desktopapp.config.AppConfig
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.crashreporter.CrashReporterPostInitializationSetup
import org.nortador.desktopapp.http.HttpServer
import org.nortador.desktopapp.log.LogbackService
import org.nortador.desktopapp.os.AppDataDirectory
import org.nortador.desktopapp.os.UserActivityFile
import org.nortador.desktopapp.providers.HardwareProviders
import org.nortador.desktopapp.service.OtherDARunningService
import org.nortador.desktopapp.service.foregroundapp.ForegroundAppListenerService
import org.nortador.desktopapp.service.foregroundapp.impl.NullForegroundAppListenerServiceImpl
import org.nortador.desktopapp.service.localization.LocalizationInitializeService
import org.nortador.desktopapp.startup.HookComposite
import org.nortador.desktopapp.startup.early.StartUpHook
import org.nortador.desktopapp.startup.early.StartUpHookComposite
import org.nortador.desktopapp.startup.early.impl.CrashReporterStartupHook
import org.nortador.desktopapp.startup.early.impl.MacOsArchitectureValidator
import org.nortador.desktopapp.startup.early.impl.MacOsDockIconStarter
import org.nortador.desktopapp.startup.early.impl.NativeLibrariesManager
import org.nortador.desktopapp.startup.early.impl.MigrationResult
import org.nortador.desktopapp.storage.DeviceDataDao
import org.nortador.desktopapp.storage.PersistentConfigDao
import org.nortador.desktopapp.storage.modernimpl.PreferencesFileStorage
import org.nortador.desktopapp.view.javafx.SoloApp
import org.nortador.desktopapp.view.javafx.soloAppUiModule
import org.nortador.sharedui.logger
import org.nortador.sharedui.regionselection.Region
import org.nortador.sharedui.utils.UIHelper
import org.nortador.sharedui.viewmodels.usecases.ObserveWebServerStartedUseCase
import org.slf4j.bridge.SLF4JBridgeHandler

/**
 * JavaFX application entry point of the app.
 */
class OriginApplication : Application() {

    /**
     * Created on first access, and the access in stop counts, so stop creates the instance if
     * nothing touched it before.
     */
    internal val soloApp by lazy { SoloApp() }
    /**
     * Starts as the null implementation and is a var so it can be replaced.
     */
    internal var foregroundAppListenerService: ForegroundAppListenerService = NullForegroundAppListenerServiceImpl()

    override fun start(primaryStage: Stage) {
        // Startup work runs off the JavaFX application thread, and start returns as soon as the
        // coroutine is launched.
        val startUpScope = CoroutineScope(Dispatchers.IO)

        startUpScope.launch {
            try {
                val koin = KoinJavaComponent.getKoin()
                // A missing "appargs" property gives an empty array, so the crash flag reads
                // false.
                val appArgs = koin.getProperty<Array<String>>("appargs") ?: emptyArray()
                val isCrashRestart = restartingFromCrash(appArgs)
                val wasRecentlyActive = UserActivityFile.wasRecentlyActive()
                // The splash is hidden only when this is a crash restart and the user was not
                // recently active. For example, a crash restart with recent activity still shows
                // it, and a fresh start always shows it.
                val showSplashScreen = !(isCrashRestart && !wasRecentlyActive)
                if (!showSplashScreen) {
                    logger.info { "Suppressing splash screen on crash restart (user not recently active)" }
                } else {
                    withContext(Dispatchers.JavaFx) { showSplash() }
                    val startReason = if (isCrashRestart) "crash_restart" else "fresh_start"
                }
                // The AppConfig bean is fetched by the "static" qualifier, not by type alone.
                val appConfig = koin.get<AppConfig>(named("static"))
                // Initialize crash reporter without a region for now
                val crashReporter = initOrUpdateCrashReporter(appConfig)

                // Save down the app data directory for later
                koin.setProperty("datadir", AppDataDirectory.appDataDirectory)
                // Removing the root logger handlers before installing the bridge sends
                // java.util.logging records only to SLF4J, so they are not also printed by the
                // default console handler.
                SLF4JBridgeHandler.removeHandlersForRootLogger()
                SLF4JBridgeHandler.install()
                logger.info { "Starting NortadorMind Desktop app: ${appConfig.appVersion} on env ${appConfig.appEnv}; platform ${System.getProperty("os.name")}:${System.getProperty("os.arch")}" }
                logger.debug { "Data directory is ${AppDataDirectory.appDataDirectory}" }
                logger.debug { "Env variables are: ${System.getenv().entries.map { "${it.key}: ${it.value}" }.joinToString("\n ")}" }
                logger.debug { "System properties are: ${System.getProperties().entries.map { "${it.key}: ${it.value}" }.joinToString("\n ")}" }

                // The same composite is kept for both phases, and runT1 further down runs only
                // after the Koin modules are loaded.
                val startupHookComposite = StartUpHookComposite(
                    listOf(
                        MacOsArchitectureValidator(appConfig.appFatBinary),
                        NativeLibrariesManager(),
                        MacOsDockIconStarter(appArgs),
                        CrashReporterStartupHook(appArgs),
                    )
                )
                // Run all T0 hooks synchronously, before the Koin modules are loaded.
                startupHookComposite.runT0()

                // Both beans are resolved before loadKoinModules, so they must come from modules
                // that are already started.
                val preferencesFileStorage = koin.get<PreferencesFileStorage>()
                val localizationInitializeService = koin.get<LocalizationInitializeService>()
                // FTUE data present but no region set means the user just updated the application from an old version
                if (preferencesFileStorage.ftueData != null && localizationInitializeService.getRegion() == null) {
                    // The region is fixed to USA only when FTUE data exists and no region is
                    // stored, and the region is read again just below.
                    val region = Region.USA
                    localizationInitializeService.setRegionAndLocale(region)
                    KotlinLogging.logger {}.info { "Detected application update, setting region to $region" }
                }

                val region = localizationInitializeService.getRegion()
                // With a known region, the crash reporter is updated with it. Otherwise the region
                // selection UI runs on the JavaFX thread, and this coroutine waits until that
                // block returns.
                if (region != null) {
                    initOrUpdateCrashReporter(appConfig, region)
                } else {
                    withContext(Dispatchers.JavaFx) {
                        showRegionSelection(showSplashScreen, localizationInitializeService, appConfig)
                    }
                }

                // The resource locale is set after the region is settled and before the UI modules
                // are loaded.
                localizationInitializeService.setLocaleForResources()
                val modules = listOf(desktopAppModule, soloAppUiModule)
                loadKoinModules(modules)

                // Runs after loadKoinModules, so this phase can resolve beans from
                // desktopAppModule and soloAppUiModule.
                startupHookComposite.runT1()

                // Finish crash reporter setup after the Koin modules are loaded
                koin.get<CrashReporterPostInitializationSetup>().invoke()

                val loggingAdapter = koin.get<LogbackService>()
                val httpServer = koin.get<HttpServer>()
                val hookComposite = koin.get<HookComposite>()
                val applicationConfig = koin.get<StageConfig>().applicationConfig
                val persistentConfigDao = koin.get<PersistentConfigDao>()
                val deviceDataDao = koin.get<DeviceDataDao>()
                val webServerStartedUseCaseUseCase = koin.get<ObserveWebServerStartedUseCase>()
                val otherDARunningService = koin.get<OtherDARunningService>()
                // The "datadir" property was set earlier in this coroutine, which is what the
                // non-null assertion relies on.
                val dataDirectory: String = koin.getProperty("datadir")!!
                val providers = koin.get<HardwareProviders>()
                val soloAppWrapper = koin.get<SoloAppWrapper>()
                val uiHelper = koin.get<UIHelper>()
                // The migration result is always passed as UNNECESSARY here.
                val migrationResult = MigrationResult.UNNECESSARY

                val appInitializer = AppInitializer(
                    soloAppWrapper = soloAppWrapper,
                    server = httpServer,
                    hook = hookComposite,
                    observeWebServerStartedUseCase = webServerStartedUseCaseUseCase,
                    otherDARunningService = otherDARunningService,
                    logService = loggingAdapter,
                    persistentConfigDao = persistentConfigDao,
                    deviceDataDao = deviceDataDao,
                    appConfig = applicationConfig,
                    dataDir = dataDirectory,
                    hardwareProviders = providers,
                    uiHelper = uiHelper,
                    migrationResult = migrationResult
                )

                // The completion callback launches onto Dispatchers.JavaFx because the primary
                // stage must be handled on the JavaFX application thread.
                appInitializer.initializeUIAndStart {
                    startUpScope.launch(Dispatchers.JavaFx) {
                        startMainStage(primaryStage)
                    }
                }

                // Reached only if every earlier step finished without throwing.
                crashReporter.leaveBreadcrumb("App started")
            } catch (e: Exception) {
                val logService = runCatching { KoinJavaComponent.getKoin().get<LogbackService>() }
                    .getOrElse { LogbackService() }
                // The error is logged and then rethrown inside launch. It therefore does not reach
                // the caller of start, but goes to the coroutine's uncaught-exception handling.
                KotlinLogging.logger {}.error("Could not start Nortador Origin App, or uncaught exception: ${e.message}", e)
                throw e

            }
        }
    }

    override fun stop() {
        // The base Application stop runs first, and then the SoloApp instance is stopped.
        super.stop()
        soloApp.stop()
    }

    /**
     * Detect whether we are restarting after a crash based on the command-line
     * arguments passed to the application ("--crashed").
     */
    private fun restartingFromCrash(appArgs: Array<String>): Boolean {
        // Needs an exact element match, so ["--crashed"] gives true while "--crashed=1" gives
        // false.
        return appArgs.contains("--crashed")
    }
}
