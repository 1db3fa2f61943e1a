/*
 * Runs the desktop app's startup as one suspend sequence. It does a first task on the JavaFX
 * thread and reads the static config to set up crash reporting. It routes java.util.logging
 * through SLF4J and runs the first hook phase. It settles a region and locale, loads the Koin
 * modules and runs the second hook phase. It then resolves services from Koin and passes them to
 * AppInitializer to start the UI. Any exception is logged to the crash logger, counted as a start
 * error and rethrown.
 */
package org.nortador.desktopapp

import java.io.File

import javafx.stage.Stage

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.javafx.JavaFx
import kotlinx.coroutines.withContext

import mu.KotlinLogging

import org.koin.core.qualifier.named
import org.koin.core.context.loadKoinModules
import org.koin.java.KoinJavaComponent
import org.nortador.common.crashreporter.CrashReporter
import org.nortador.desktopapp.config.AppConfig
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.crashreporter.CrashReporterPostInitializationSetup
import org.nortador.desktopapp.http.HttpServer
import org.nortador.desktopapp.log.LogbackService
import org.nortador.desktopapp.metrics.Metric
import org.nortador.desktopapp.metrics.MetricName
import org.nortador.desktopapp.os.AppDataDirectory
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
import org.nortador.desktopapp.view.javafx.soloAppUiModule
import org.nortador.sharedui.regionselection.Region
import org.nortador.sharedui.res.ImageResources
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.utils.UIHelper
import org.nortador.sharedui.viewmodels.usecases.ObserveWebServerStartedUseCase
import org.slf4j.bridge.SLF4JBridgeHandler

/**
 * The constructor values are only kept so they can be passed to startUiAction at the end of
 * invoke.
 */
@Suppress("LongMethod")
internal class OriginApplicationStart(
    private val startupScope: CoroutineScope,
    private val originApplication: OriginApplication,
    private val primaryStage: Stage,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        try {
            // The first task must finish on the JavaFX dispatcher before any config or Koin
            // lookups below start.
            withContext(Dispatchers.JavaFx) {
                firstFxTask()
            }

            // The "static" qualifier picks this AppConfig binding, which feeds both the crash
            // reporter and the architecture validator hook.
            val appConfig: AppConfig = getQualifiedKoinInstance<AppConfig>(named("static"))
            // The crash reporter is set up here without a region and updated once a region is
            // known; this returned instance gets the final breadcrumb.
            val crashReporter: CrashReporter = initOrUpdateCrashReporter(appConfig)
            // This property is read back with !! further down, so it must be set before that
            // lookup.
            KoinJavaComponent.getKoin().setProperty("datadir", AppDataDirectory.getAppDataDirectory())

            // Removing the root logger's handlers before installing the bridge stops JUL records
            // from also going to the default console handler.
            SLF4JBridgeHandler.removeHandlersForRootLogger()
            SLF4JBridgeHandler.install()

            // If the property is missing, the hooks get an empty array instead of null.
            val args: Array<String> = KoinJavaComponent.getKoin().getProperty<Array<String>>("appargs")
                ?: emptyArray()

            // One composite holds every early hook, and the same instance is used for both runT0
            // and runT1.
            val startUpHooks = StartUpHookComposite(
                listOf(
                    MacOsArchitectureValidator(appConfig.appFatBinary),
                    getKoinInstance<StartUpHook>(),
                    NativeLibrariesManager(),
                    MacOsDockIconStarter(args),
                    CrashReporterStartupHook(args)
                )
            )
            startUpHooks.runT0()

            val prefs: PreferencesFileStorage = getKoinInstance<PreferencesFileStorage>()
            // Users who already completed the FTUE but have no stored region default to USA.
            if (prefs.getFtueData() != null && prefs.getRegion() == null) {
                val marketingRegion: Region = Region.USA
                KotlinLogging.logger {}.info { "No region stored, defaulting to $marketingRegion" }
                prefs.setRegion(marketingRegion)
            }
            // With a stored region, the crash reporter is updated and images and strings switch to
            // its locale; with none, the user is prompted on the JavaFX thread.
            prefs.getRegion()?.let { region ->
                initOrUpdateCrashReporter(appConfig, region)
                ImageResources.setLocale(region.toLocale())
                Strings.setLocale(region.toLocale())
            } ?: withContext(Dispatchers.JavaFx) {
                regionPrompt(prefs, appConfig)
            }

            // The modules are registered after the region step and the first hook phase, and
            // before runT1 and every getKoinInstance call below.
            loadKoinModules(
                listOf(
                    desktopAppModule,
                    soloAppUiModule
                )
            )

            startUpHooks.runT1()
            // The setup object is resolved and called at once, right after the second hook phase.
            getKoinInstance<CrashReporterPostInitializationSetup>()()

            val nativeLibrariesFolder: File = NativeLibrariesManager.getNativeLibrariesFolder()
            val logService = getKoinInstance<LogbackService>()
            val metrics = Metric.instance()
            val httpServer = getKoinInstance<HttpServer>()
            val updateHttpServer = getKoinInstance<HookComposite>()
            val applicationConfig = getKoinInstance<StageConfig>().applicationConfig
            val persistentConfigDao = getKoinInstance<PersistentConfigDao>()
            val deviceDataDao = getKoinInstance<DeviceDataDao>()
            val webServerStarted = getKoinInstance<ObserveWebServerStartedUseCase>()
            val appAutoStarter = getKoinInstance<OtherDARunningService>()
            // This throws NullPointerException if "datadir" was never set; the catch block below
            // then handles it.
            val appDataDirectory = KoinJavaComponent.getKoin().getProperty<String>("datadir")!!
            val appWrapperArgs = MutableSharedFlow<Any?>()
            // The native libraries folder path is passed as the parameter for building
            // HardwareProviders.
            val hardwareProvider: HardwareProviders = getKoinInstance<HardwareProviders>(nativeLibrariesFolder.toString())

            val soloAppWrapper: SoloAppWrapper = getKoinInstance<SoloAppWrapper>()
            // Every resolved dependency goes to AppInitializer; the stored scope, application and
            // stage build the UI start action.
            AppInitializer(
                uiHelper = getKoinInstance<UIHelper>(),
                migrationResult = PreferencesMigrator.getMigrationResult(),
                appWrapperArgs = appWrapperArgs,
                appWrapper = soloAppWrapper,
                appConfig = applicationConfig,
                appDataDirectory = appDataDirectory,
                metrics = metrics,
                hardwareProvider = hardwareProvider,
                updateContext = updateHttpServer,
                logbackService = logService,
                persistentConfigDao = persistentConfigDao,
                deviceDataDao = deviceDataDao,
                httpServer = httpServer,
                daAppAutoStarter = appAutoStarter
            ).initializeUIAndStart(startUiAction(this@OriginApplicationStart.startupScope, this@OriginApplicationStart.originApplication, this@OriginApplicationStart.primaryStage))
            // This is only reached if initializeUIAndStart returns without throwing.
            crashReporter.leaveBreadcrumb("App started")
        } catch (e: Exception) {
            // Koin may not be ready when startup fails early, so a new LogbackService is the
            // fallback; scope is only used as the receiver here.
            val logService = scope.runCatching { getKoinInstance<LogbackService>() }.getOrElse { LogbackService() }
            val appAutoStarter = scope.runCatching { getKoinInstance<OtherDARunningService>() }.getOrNull()
            KotlinLogging.logger(logService.getCrashLogger())
                .error("Could not start Nortador Origin App, or uncaught exception: ${e.message}", e)
            Metric.instance().counterIncrement(MetricName.APP_ERROR_START)
            // Rethrowing after the metric lets the caller still see the startup failure.
            throw e
        }
    }
}
