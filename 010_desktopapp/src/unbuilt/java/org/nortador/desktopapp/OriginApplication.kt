/*
 * Runs the desktop app's staged startup on an IO coroutine so the JavaFX thread stays free for the
 * splash and region dialog. The sequence reads the static config, sets up crash reporting and log
 * bridging, and runs the T0 hooks. It then fixes a region from prefs or the dialog, loads the Koin
 * modules and runs the T1 hooks. The Koin-provided services are gathered into an AppInitializer,
 * whose callback hands the primary stage to SoloApp on the FX thread. Any Exception is written to
 * the crash logger, counted as a metric and rethrown, and stop() forwards shutdown to SoloApp.
 */
package org.nortador.desktopapp

import javafx.application.Application
import javafx.stage.Stage
import kotlin.system.exitProcess
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.javafx.JavaFx
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import mu.KotlinLogging
import org.koin.core.context.loadKoinModules
import org.koin.core.qualifier.named
import org.koin.java.KoinJavaComponent
import org.nortador.desktopapp.config.AppConfig
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.crashreporter.CrashReporterPostInitializationSetup
import org.nortador.desktopapp.http.HttpServer
import org.nortador.desktopapp.log.LogbackService
import org.nortador.desktopapp.metrics.Metric
import org.nortador.desktopapp.metrics.MetricName
import org.nortador.desktopapp.os.AppDataDirectory
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.providers.HardwareProviders
import org.nortador.desktopapp.service.OtherDARunningService
import org.nortador.desktopapp.startup.HookComposite
import org.nortador.desktopapp.startup.early.StartUpHook
import org.nortador.desktopapp.startup.early.StartUpHookComposite
import org.nortador.desktopapp.startup.early.impl.CrashReporterStartupHook
import org.nortador.desktopapp.startup.early.impl.MacOsArchitectureValidator
import org.nortador.desktopapp.startup.early.impl.MacOsDockIconStarter
import org.nortador.desktopapp.startup.early.impl.NativeLibrariesManager
import org.nortador.desktopapp.startup.early.impl.PreferencesMigrator
import org.nortador.desktopapp.storage.DeviceDataDao
import org.nortador.desktopapp.storage.PersistentConfigDao
import org.nortador.desktopapp.storage.modernimpl.PreferencesFileStorage
import org.nortador.desktopapp.view.javafx.SoloApp
import org.nortador.desktopapp.view.javafx.soloAppUiModule
import org.nortador.desktopapp.view.makeAvailableOnAllSpaces
import org.nortador.sharedui.logger
import org.nortador.sharedui.regionselection.Region
import org.nortador.sharedui.regionselection.RegionSelectionDialog
import org.nortador.sharedui.res.ImageResources
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.splash.SplashScreen
import org.nortador.sharedui.utils.UIHelper
import org.nortador.sharedui.viewmodels.usecases.ObserveWebServerStartedUseCase
import org.slf4j.bridge.SLF4JBridgeHandler

class OriginApplication : Application() {
  /**
   * Lazy, so SoloApp is built on first use: either in the UI-start callback or in stop(),
   * whichever runs first.
   */
  private val soloApp by lazy { SoloApp() }

  override fun start(primaryStage: Stage) {
    // Run the startup sequence off the JavaFX thread
    val startupScope = CoroutineScope(Dispatchers.IO)
    // The coroutine is not awaited, so start() returns at once and the FX thread keeps processing
    // the splash and dialog work posted to it.
    startupScope.launch {
      try {
        // Initialize coroutines context and show splash screen ASAP
        withContext(Dispatchers.JavaFx) { initFxContext() }

        // Early T0 startup
        val appConfig = getQualifiedKoinInstance<AppConfig>(named("static"))
        // The first call runs before any region is known. The returned reporter is kept only for
        // the final breadcrumb, and later calls pass the region.
        val crashReporter = initOrUpdateCrashReporter(appConfig)
        // Must be set before the read of the same property further down, whose non-null assertion
        // relies on it.
        KoinJavaComponent.getKoin().setProperty("datadir", AppDataDirectory.appDataDirectory)
        // Removing the root logger's existing JUL handlers before installing the bridge sends JUL
        // records only through SLF4J instead of also through the default handlers.
        SLF4JBridgeHandler.removeHandlersForRootLogger()
        SLF4JBridgeHandler.install()
        // With no "appargs" property, the dock-icon and crash-reporter hooks get an empty array.
        val args = KoinJavaComponent.getKoin().getProperty<Array<String>>("appargs") ?: emptyArray()
        // These hooks are built and run before loadKoinModules, so the StartUpHook here must come
        // from modules already registered at launch.
        val startUpHook =
          StartUpHookComposite(
            listOf(
              MacOsArchitectureValidator(appConfig.appFatBinary),
              getKoinInstance<StartUpHook>(),
              NativeLibrariesManager(),
              MacOsDockIconStarter(args),
              CrashReporterStartupHook(args)
            )
          )
        // T0 must precede the region and Koin steps below, and T1 runs only after the modules
        // load.
        startUpHook.runT0()

        // First try load region from prefs
        val prefs = getKoinInstance<PreferencesFileStorage>()
        // If ftueData is present but no region is stored, the app is treated as an existing
        // install. It gets Region.USA and skips the dialog, while a fresh install with both values
        // null goes to the dialog.
        if (prefs.ftueData != null && prefs.region == null) {
          // Set default region for users updating from an older version
          val defaultRegion = Region.USA
          KotlinLogging.logger {}.info { "Detected application update, setting region to $defaultRegion" }
          prefs.region = defaultRegion
        }

        // If region is set
        prefs.region?.let { region ->
          initOrUpdateCrashReporter(appConfig, region)
          ImageResources.setLocale(region.toLocale())
          Strings.setLocale(region.toLocale())
        }
          // If region is not set, show region selection dialog
          ?: withContext(Dispatchers.JavaFx) {
            // The splash is hidden while the dialog is up and shown again afterwards.
            SplashScreen.hide()
            // The first callback ends the process with status 0. The second stores the chosen
            // region and applies the same crash-reporter and locale updates as the saved-region
            // path.
            RegionSelectionDialog(
                null,
                { exitProcess(0) },
                { view, region ->
                  prefs.region = region
                  initOrUpdateCrashReporter(appConfig, region)
                  ImageResources.setLocale(region.toLocale())
                  Strings.setLocale(region.toLocale())
                  view.hideDialog()
                }
              )
              .showDialog()
            SplashScreen.show()
          }

        // Load Koin modules
        loadKoinModules(listOf(desktopAppModule, soloAppUiModule))
        startUpHook.runT1()
        // Koin is initialized, time to use
        getKoinInstance<CrashReporterPostInitializationSetup>().invoke()

        val nativeLibrariesFolder = NativeLibrariesManager.getNativeLibrariesFolder()
        val logService = getKoinInstance<LogbackService>()
        // Metric depends on Koin
        val metric = Metric.instance()
        val httpServer = getKoinInstance<HttpServer>()
        val hookComposite = getKoinInstance<HookComposite>()
        val applicationConfig: AppConfig =
          getKoinInstance<StageConfig>().getApplicationConfig()
        val persistentDataDao = getKoinInstance<PersistentConfigDao>()
        val deviceDataDao = getKoinInstance<DeviceDataDao>()
        val observeWebServerStartedUseCase = getKoinInstance<ObserveWebServerStartedUseCase>()
        val otherDARunningService = getKoinInstance<OtherDARunningService>()
        // The non-null assertion holds because "datadir" was set during T0.
        val dataDir = KoinJavaComponent.getKoin().getProperty<String>("datadir")!!
        // Created empty and handed to AppInitializer; nothing in this method emits into it.
        val dataProducerRepositoryDeferred =
          MutableSharedFlow<org.nortador.dataacquisition.DataProducerRepository>()
        val hardwareProviders =
          getKoinInstance<HardwareProviders>(nativeLibrariesFolder.toString())
        val soloAppWrapper = getKoinInstance<SoloAppWrapper>()
        val uiHelper = getKoinInstance<UIHelper>()
        val preferencesMigrationResult = PreferencesMigrator.getMigrationResult()

        val appInitializer =
          AppInitializer(
            soloApp = soloAppWrapper,
            httpServer = httpServer,
            hookComposite = hookComposite,
            observeWebServerStarted = observeWebServerStartedUseCase,
            otherDARunningService = otherDARunningService,
            logService = logService,
            persistentDataDao = persistentDataDao,
            deviceDataDao = deviceDataDao,
            applicationConfig = applicationConfig,
            appDataDir = dataDir,
            metric = metric,
            hardwareProviders = hardwareProviders,
            uiHelper = uiHelper,
            preferencesMigrationResult = preferencesMigrationResult,
            dataProducerRepositoryDeferred = dataProducerRepositoryDeferred
          )

        appInitializer.initializeUIAndStart {
          // Switching to the JavaFx dispatcher is needed because the Stage may only be touched on
          // the FX thread.
          startupScope.launch(Dispatchers.JavaFx) {
            SplashScreen.hide()
            soloApp.start(primaryStage)
            if (HostOS.hostOs.isMacOS()) {
              // On macOS a failure here is only logged, so the window still opens.
              try {
                primaryStage.makeAvailableOnAllSpaces()
              }
              catch (e: Exception) {
                logger.error(e) { "Failed to set primary stage collection behavior" }
              }
            }
          }
        }

        // initializeUIAndStart may return before the launched UI coroutine has run, so this
        // breadcrumb can precede the window appearing.
        crashReporter.leaveBreadcrumb("App started")
      } catch (t: Exception) {
        // If Koin cannot supply LogbackService, for example when the failure happens before the
        // modules are loaded, a new instance is built so the crash log is still written.
        val st = runCatching { getKoinInstance<LogbackService>() }.getOrElse { LogbackService() }
        runCatching { getKoinInstance<OtherDARunningService>() }.getOrNull()
        KotlinLogging.logger(st.crashLogger)
          .error("Could not start Nortador Origin App, or uncaught exception: ${t.message}", t)
        Metric.instance().counterIncrement(MetricName.APP_ERROR_START)
        // Rethrowing ends the startup coroutine with the original exception after it has been
        // logged and counted.
        throw t
      }
    }
  }

  /**
   * Because soloApp is lazy, this creates a SoloApp if startup never reached the UI step.
   */
  override fun stop() {
    super.stop()
    soloApp.stop()
  }
}
