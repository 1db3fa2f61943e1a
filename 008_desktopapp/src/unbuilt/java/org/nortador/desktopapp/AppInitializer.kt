package org.nortador.desktopapp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import mu.KLogger
import mu.KotlinLogging
import mu.withLoggingContext
import org.nortador.desktopapp.config.AppConfig
import org.nortador.desktopapp.http.HttpServer
import org.nortador.desktopapp.log.LogbackService
import org.nortador.desktopapp.log.deviceIdMDCKey
import org.nortador.desktopapp.metrics.Metric
import org.nortador.desktopapp.metrics.MetricName
import org.nortador.desktopapp.os.AppErrorExit
import org.nortador.desktopapp.os.DialogType
import org.nortador.desktopapp.os.ExitStatus
import org.nortador.desktopapp.providers.HardwareProviders
import org.nortador.desktopapp.service.OtherDARunningService
import org.nortador.desktopapp.startup.HookComposite
import org.nortador.desktopapp.startup.early.impl.MigrationResult
import org.nortador.desktopapp.storage.DEFAULT_PRODUCT_TYPE
import org.nortador.desktopapp.storage.DeviceDataDao
import org.nortador.desktopapp.storage.PersistentConfigDao
import org.nortador.desktopapp.storage.ProductType
import org.nortador.sharedui.res.Strings
import org.nortador.sharedui.utils.UIHelper
import org.nortador.sharedui.viewmodels.usecases.ObserveWebServerStartedUseCase

class AppInitializer(
    private val soloAppWrapper: SoloAppWrapper,
    internal val server: HttpServer,
    private val hook: HookComposite,
    internal val observeWebServerStartedUseCase: ObserveWebServerStartedUseCase,
    private val otherDARunningService: OtherDARunningService,
    private val logService: LogbackService,
    private val persistentConfigDao: PersistentConfigDao,
    private val deviceDataDao: DeviceDataDao,
    private val appConfig: AppConfig,
    private val dataDir: String,
    private val metrics: Metric,
    private val hardwareProviders: HardwareProviders,
    private val uiHelper: UIHelper,
    migrationResult: MigrationResult,
    private val errorMetrics: MutableSharedFlow<MetricName>,
) {
    internal val logger = KotlinLogging.logger {}

    /**
     * Runs once at construction: the metrics collector is started first so that APP_STARTED is
     * counted and later emissions to errorMetrics have a consumer, then the migration outcome is
     * reported and the runtime environment is logged.
     */
    init {
        startErrorMetricsProcessor()
        // Only CRITICALLY_FAILED triggers a metric and a warning; every other migration result
        // passes silently.
        when (migrationResult) {
            MigrationResult.CRITICALLY_FAILED -> {
                metrics.counterIncrement(MetricName.XODUS_DATABASE_MIGRATION_CRITICALLY_FAILED)
                logger.warn { "Xodus migration is no longer possible. Recovered by deleting the Xodus database, clearing the app configuration." }
            }
            else -> {}
        }
        logger.info { "Starting NortadorMind Desktop app: ${appConfig.appVersion} on env ${appConfig.appEnv}; platform ${System.getProperty("os.name")}:${System.getProperty("os.arch")}" }
        logger.debug { "Data directory is $dataDir" }
        // These messages are built in lambdas, so mapping and joining every environment variable
        // and system property only happens when debug logging is enabled.
        logger.debug { "Env variables are: ${System.getenv().map { "${it.key}: ${it.value}" }.joinToString(separator = "\n ")}" }
        logger.debug { "System properties are: ${System.getProperties().map { "${it.key}: ${it.value}" }.joinToString(separator = "\n ")}" }
    }

    /**
     * Counts the app start, then subscribes to errorMetrics for the rest of the process so that
     * failures reported from anywhere end up as counters.
     */
    private fun startErrorMetricsProcessor() {
        val scope = CoroutineScope(Dispatchers.IO)

        // runBlocking holds the constructing thread until the APP_STARTED increment returns, so it
        // is recorded before the rest of init runs.
        runBlocking(scope.coroutineContext) {
            metrics.counterIncrement(MetricName.APP_STARTED)
        }

        // Each emitted name bumps two counters, its own and the shared APP_ERROR_START, so
        // emitting APP_ERROR_START_SERVER adds one to each. Because catch sits after onEach, an
        // exception from either increment ends the collection after logging it.
        errorMetrics.onEach {
            metrics.counterIncrement(it)
            metrics.counterIncrement(MetricName.APP_ERROR_START)
        }.catch { cause ->
            logger.error("Error collecting metrics from AppInitializer: $cause")
        }.launchIn(scope)
    }

    /**
     * Order matters: window flags, the wrapper start and the caller's block all run before the
     * product type is read. Everything after that is logged with the device id in the logging
     * context.
     */
    suspend fun initializeUIAndStart(block: () -> Unit) {
        logger.debug { "Starting UI" }
        uiHelper.setWindowFlags()
        soloAppWrapper.start()
        block()
        withLoggingContext(deviceIdMDCKey to deviceDataDao.get().deviceId) {
            val productType = determineProductType()

            // SOLO is the only product type that starts the app; any other value, including one
            // just resolved from config, leads to the exit path.
            when (productType) {
                ProductType.SOLO -> {
                    startSoloApp()
                }
                else -> {
                    exitUnknownProductType(productType)
                }
            }
        }
    }

    /**
     * Increments its specific counter and APP_ERROR_START directly rather than through
     * errorMetrics, so each is counted once.
     */
    private fun exitUnknownProductType(productType: ProductType) {
        metrics.counterIncrement(MetricName.APP_ERROR_START_UNKNOWN_PRODUCT_TYPE)
        metrics.counterIncrement(MetricName.APP_ERROR_START)
        logger.error("Product type $productType is not implemented. Exiting the application.")
        AppErrorExit.exitWithDialog(
            ExitStatus.UnsupportedProductType,
            String.format(Strings.DIALOG_UNSUPPORTED_PRODUCT_TYPE_MESSAGE, productType)
        )
    }

    /**
     * A stored type is returned unchanged; only UNDEFINED is resolved from config, and that choice
     * is persisted so later launches skip this step.
     */
    private fun determineProductType(): ProductType {
        val storedProductType = persistentConfigDao.get().productType

        return if (storedProductType == ProductType.UNDEFINED) {
            handleProductUndefined(appConfig, persistentConfigDao, logger)
        } else {
            storedProductType
        }
    }

    /**
     * The startup hooks are initialized and then run before the hardware providers are registered,
     * and the HTTP server only starts inside the registration callback.
     */
    private suspend fun startSoloApp() {
        logger.debug { "Starting Solo app" }
        logger.debug { "Initializing startup hooks" }
        hook.initialize()
        hook.run()
        logger.debug { "Registering hardware providers" }

        // The web server is started once the hardware providers are registered
        hardwareProviders.register {
            logger.debug { "Starting HTTP server" }

            // runCatching covers both the server start and the status update, so Started is
            // published only if start returns normally, and a failure in either call goes to the
            // failure handler.
            val result = runCatching {
                server.start()
                observeWebServerStartedUseCase.onWebServerStatusChanged(ObserveWebServerStartedUseCase.Status.Started)
            }


            // handleServerStartFailure suspends because it emits to errorMetrics, so it is
            // launched in a new IO coroutine instead of being called from the callback.
            result.onFailure { cause ->
                CoroutineScope(Dispatchers.IO).launch {
                    handleServerStartFailure(cause)
                }
            }
        }
    }

    /**
     * Checks for a running Origin instance first and exits with an informational dialog. Otherwise
     * it reports one of two outcomes, chosen by isSCInstance, to the crash log, the UI status, the
     * metrics and the exit code.
     */
    internal suspend fun handleServerStartFailure(cause: Throwable) {
        logger.error("HTTP server could not be started", cause)
        if (otherDARunningService.isAnotherOriginInstance()) {
            metrics.counterIncrement(MetricName.APP_ERROR_START_ORIGIN_RUNNING)
            metrics.counterIncrement(MetricName.APP_ERROR_START)
            logger.warn("Another Nortador Origin instance is running...")
            AppErrorExit.exitWithDialog(
                exitCode = ExitStatus.OtherSoloInstance,
                dialogType = DialogType.Informational,
                message = Strings.DIALOG_OTHER_INSTANCE_ORIGIN_MESSAGE,
            )
        }

        // Read once and reused for all four branches below, so the log, status, metric and exit
        // code always describe the same case.
        val isScInstance = otherDARunningService.isSCInstance()
        KotlinLogging.logger(logService.crashLogger).error(
            if (isScInstance) {
                "Unable to start Nortador Origin app because SC DA is running"
            } else {
                "Unable to start DesktopApp properly. Something failed"
            }
        )
        observeWebServerStartedUseCase.onWebServerStatusChanged(
            if (isScInstance) {
                ObserveWebServerStartedUseCase.Status.FailedOtherSCApp
            } else {
                ObserveWebServerStartedUseCase.Status.FailedUnknown
            }
        )

        // Sent through the flow, so the collector also adds to APP_ERROR_START. The Origin branch
        // above increments both counters itself instead.
        errorMetrics.emit(
            if (isScInstance) {
                MetricName.APP_ERROR_START_SC_RUNNING
            } else {
                MetricName.APP_ERROR_START_SERVER
            }
        )

        AppErrorExit.exitWithDialog(
            exitCode = if (isScInstance) {
                ExitStatus.OtherSCInstance
            } else {
                ExitStatus.WebServerUnknownError
            },
            message = if (isScInstance) {
                Strings.DIALOG_OTHER_INSTANCE_SC_MESSAGE
            } else {
                Strings.DIALOG_UNKNOWN_WEBSERVER_ERROR_MESSAGE
            },
        )
    }

    /**
     * The parameters shadow the class fields with the same values. allowSwitch only produces a
     * warning and has no effect on the result.
     */
    private fun handleProductUndefined(
        appConfig: AppConfig,
        persistentConfigDao: PersistentConfigDao,
        logger: KLogger,
    ): ProductType {
        if (appConfig.allowSwitch) {
            logger.warn("allowSwitch UI has been removed. Trying to use defaultProductType instead")
        }

        // When defaultProductType is null, DEFAULT_PRODUCT_TYPE is stored instead.
        persistentConfigDao.updateProductType(
            appConfig.defaultProductType ?: DEFAULT_PRODUCT_TYPE
        )

        if (appConfig.defaultProductType == null) {
            logger.info("defaultProductType was not defined, falling back to SOLO")
        }

        // Reads the DAO again after the update instead of returning the written value, so the
        // caller gets whatever the DAO actually holds.
        return persistentConfigDao.get().productType
    }
}
