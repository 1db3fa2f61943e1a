/*
 * Starts the desktop app and reports how startup went. The constructor launches a collector on
 * errorMetrics, records the migration outcome and logs the runtime environment.
 * initializeUIAndStart then shows the UI and resolves the product type. For SOLO it runs the
 * hooks, registers hardware providers and starts the HTTP server from the registration callback. A
 * server start failure is handled on an IO coroutine that publishes the web server status, emits
 * an error metric into errorMetrics and exits with a dialog.
 */
package org.nortador.desktopapp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.launch
import mu.KLogger
import mu.KotlinLogging
import org.nortador.desktopapp.config.AppConfig
import org.nortador.desktopapp.http.HttpServer
import org.nortador.desktopapp.log.LogbackService
import org.nortador.desktopapp.log.deviceIdMDCKey
import org.nortador.desktopapp.metrics.Metric
import org.nortador.desktopapp.metrics.MetricName
import org.nortador.desktopapp.metrics.MetricName.APP_ERROR_START
import org.nortador.desktopapp.metrics.MetricName.APP_ERROR_START_ORIGIN_RUNNING
import org.nortador.desktopapp.metrics.MetricName.APP_ERROR_START_SC_RUNNING
import org.nortador.desktopapp.metrics.MetricName.APP_ERROR_START_SERVER
import org.nortador.desktopapp.metrics.MetricName.APP_ERROR_START_UNKNOWN_PRODUCT_TYPE
import org.nortador.desktopapp.metrics.MetricName.APP_STARTED
import org.nortador.desktopapp.metrics.MetricName.XODUS_DATABASE_MIGRATION_CRITICALLY_FAILED
import org.nortador.desktopapp.metrics.MetricName.XODUS_DATABASE_MIGRATION_FAILED
import org.nortador.desktopapp.metrics.MetricName.XODUS_DATABASE_MIGRATION_SUCCEEDED
import org.nortador.desktopapp.os.AppErrorExit
import org.nortador.desktopapp.os.DialogType
import org.nortador.desktopapp.os.ExitStatus
import org.nortador.desktopapp.providers.HardwareProviders
import org.nortador.desktopapp.service.OtherDARunningService
import org.nortador.desktopapp.startup.HookComposite
import org.nortador.desktopapp.startup.early.impl.MigrationResult
import org.nortador.desktopapp.startup.early.impl.MigrationResult.CRITICALLY_FAILED
import org.nortador.desktopapp.startup.early.impl.MigrationResult.FAILED
import org.nortador.desktopapp.startup.early.impl.MigrationResult.SUCCEEDED
import org.nortador.desktopapp.startup.early.impl.MigrationResult.UNNECESSARY
import org.nortador.desktopapp.startup.early.impl.PreferencesMigrator
import org.nortador.desktopapp.storage.DEFAULT_PRODUCT_TYPE
import org.nortador.desktopapp.storage.DeviceDataDao
import org.nortador.desktopapp.storage.PersistentConfigDao
import org.nortador.desktopapp.storage.ProductType
import org.nortador.sharedui.utils.UIHelper
import org.nortador.sharedui.viewmodels.usecases.ObserveWebServerStartedUseCase
import org.nortador.sharedui.viewmodels.usecases.ObserveWebServerStartedUseCase.Status.FailedOtherSCApp
import org.nortador.sharedui.viewmodels.usecases.ObserveWebServerStartedUseCase.Status.FailedUnknown
import org.slf4j.MDC

/**
 * The init block has side effects: it starts a collector and increments counters. Each instance
 * therefore adds its own APP_STARTED count and its own collector.
 */
class AppInitializer(
  private val soloAppWrapper: SoloAppWrapper,
  private val server: HttpServer,
  private val hook: HookComposite,
  private val observeWebServerStartedUseCase: ObserveWebServerStartedUseCase,
  private val otherDARunningService: OtherDARunningService,
  private val logService: LogbackService,
  private val persistentConfigDao: PersistentConfigDao,
  private val deviceDataDao: DeviceDataDao,
  private val appConfig: AppConfig,
  private val dataDir: String,
  private val metrics: Metric,
  private val hardwareProviders: HardwareProviders,
  private val uiHelper: UIHelper,
  migrationResult: MigrationResult = UNNECESSARY,
  private val errorMetrics: MutableSharedFlow<MetricName> = MutableSharedFlow()
) {

  private val logger = KotlinLogging.logger {}

  /**
   * With the default MutableSharedFlow() there is no replay, so only a collector that has already
   * subscribed receives an emitted name. Each received name increments its own counter and also
   * APP_ERROR_START.
   */
  init {
    errorMetrics.onEach {
      metrics.counterIncrement(it)
      metrics.counterIncrement(APP_ERROR_START)
    }
      .onStart { metrics.counterIncrement(APP_STARTED) }
      .launchIn(CoroutineScope(Dispatchers.IO))

    // UNNECESSARY, which is also the constructor default, reaches the else branch and records
    // nothing.
    when (migrationResult) {
      SUCCEEDED -> metrics.counterIncrement(XODUS_DATABASE_MIGRATION_SUCCEEDED)
      FAILED -> metrics.counterIncrement(XODUS_DATABASE_MIGRATION_FAILED)
      CRITICALLY_FAILED -> {
        metrics.counterIncrement(XODUS_DATABASE_MIGRATION_CRITICALLY_FAILED)
        // The exception is read from PreferencesMigrator rather than passed in, so it is only as
        // current as that shared value.
        logger.error(PreferencesMigrator.migrationException) { "CRITICAL failure during Xodus database migration. Recovered by deleting the Xodus database, clearing the app configuration." }
      }

      else -> Unit
    }
    logger.info { "Starting NortadorMind Desktop app: ${appConfig.appVersion} on env ${appConfig.appEnv}; platform ${System.getProperty("os.name")}:${System.getProperty("os.arch")}" }
    logger.debug { "Data directory is $dataDir" }
    // These lambdas are evaluated only when debug logging is enabled, so the full environment and
    // property dump costs nothing otherwise.
    logger.debug { "Env variables are: ${System.getenv().map { "${it.key}: ${it.value}" }.joinToString("\n ")}" }
    logger.debug { "System properties are: ${System.getProperties().map { "${it.key}: ${it.value}" }.joinToString("\n ")}" }
  }

  /**
   * The UI is started before the product type is resolved, so a dialog from a failed start can
   * appear over it. Without a stored device id, startup runs with no MDC entry.
   */
  suspend fun initializeUIAndStart() {
    initializeUI()
    val deviceId = deviceDataDao.get().deviceId
    if (deviceId == null) {
      when (val productType = determineProductType()) {
        ProductType.SOLO -> startSoloApp()
        else -> exitUnknownProductType(productType)
      }
    } else {
      // The device id goes into the MDC only for the duration of startup, so log lines written
      // meanwhile carry it. putCloseable removes the key on close, and the finally block then
      // restores any earlier value. For example, with a previous value A and a stored id B, logs
      // show B during startup and A again afterwards.
      val previousValue = MDC.get(deviceIdMDCKey)
      try {
        MDC.putCloseable(deviceIdMDCKey, deviceId).use {
          when (val productType = determineProductType()) {
            ProductType.SOLO -> startSoloApp()
            else -> exitUnknownProductType(productType)
          }
        }
      } finally {
        previousValue?.let { MDC.put(deviceIdMDCKey, it) }
      }
    }
  }

  /**
   * Unlike server failures, both counters are incremented directly here instead of through
   * errorMetrics.
   */
  private fun exitUnknownProductType(productType : ProductType) {
    metrics.counterIncrement(APP_ERROR_START_UNKNOWN_PRODUCT_TYPE)
    metrics.counterIncrement(APP_ERROR_START)
    logger.error("Product type $productType is not implemented. "+
        "Exiting the application.")
    // %1$s inserts the product type by position, for example "Product type X is not implemented."
    // followed by a newline.
    val errorMessage = String.format("Product type %1\$s is not implemented.\nExiting the application.", "$productType")
    AppErrorExit.exitWithDialog(ExitStatus.UnsupportedProductType, errorMessage)
  }

  private fun initializeUI() {
    logger.debug { "Starting UI" }
    uiHelper.setWindowFlags()
    soloAppWrapper.start()
  }

  /**
   * Only UNDEFINED is resolved further. handleProductUndefined persists a value, so later launches
   * read the stored type directly.
   */
  private fun determineProductType(): ProductType {
    val storedProductType = persistentConfigDao.get().productType

    return when (storedProductType) {
      ProductType.UNDEFINED -> handleProductUndefined(appConfig, persistentConfigDao, logger)
      else -> storedProductType
    }
  }

  /**
   * Hooks run before providers are registered, and the server is started only inside the
   * registration callback.
   */
  private suspend fun startSoloApp() {
    logger.debug { "Starting chat handler" }
    logger.debug { "Starting hooks" }
    hook.run()
    logger.debug { "Registering hardware providers" }
    hardwareProviders.register {
      logger.debug { "All providers registered OK, so we can start the HTTP server" }
      // runCatching keeps a start failure from escaping the callback. The handler suspends, so it
      // is launched in a new IO-dispatcher coroutine, and the callback returns without waiting.
      val result = runCatching { server.start() }
      result.exceptionOrNull()?.let { e ->
        CoroutineScope(Dispatchers.IO).launch {
          handleServerStartFailure(e)
        }
      }
    }
  }

  /**
   * Another Origin instance is checked first and gets an informational dialog. Otherwise, whether
   * an SC instance is detected selects a matching set of status, metric, exit status and message.
   */
  private suspend fun handleServerStartFailure(cause: Throwable) {
    logger.error("HTTP server could not be started", cause)
    if (otherDARunningService.isAnotherOriginInstance()) {
      metrics.counterIncrement(APP_ERROR_START_ORIGIN_RUNNING)
      metrics.counterIncrement(APP_ERROR_START)
      logger.warn("Another Nortador Origin instance is running...")

      AppErrorExit.exitWithDialog(
        ExitStatus.OtherSoloInstance,
        DialogType.Informational,
        """
          Multiple instances of the Nortador App are running.
          Please ensure there is only one instance running.
          Contact support@vendor.example if the problem persists.
        """.trimIndent()
      )
    }
    val isSCInstance = otherDARunningService.isSCInstance()
    // This goes to the separate crash logger returned by logService, not to the class logger.
    KotlinLogging.logger(logService.crashLogger).error(
      if (isSCInstance) "Unable to start Nortador Origin app because SC DA is running" else "Unable to start DesktopApp properly. Something failed"
    )
    val webServerStatus = if (isSCInstance) FailedOtherSCApp else FailedUnknown
    // The status is published before the exit dialog so observers of the use case can show the
    // failure. For example, with an SC instance running this sends FailedOtherSCApp, otherwise
    // FailedUnknown.
    observeWebServerStartedUseCase.onWebServerStatusChanged(webServerStatus)
    val metric = if (isSCInstance) APP_ERROR_START_SC_RUNNING else APP_ERROR_START_SERVER
    // Emitting through errorMetrics lets the init collector count both this metric and
    // APP_ERROR_START. The call suspends until subscribed collectors take the value.
    errorMetrics.emit(metric)
    val exitStatus = if (isSCInstance) ExitStatus.OtherSCInstance else ExitStatus.WebServerUnknownError
    val message = if (isSCInstance) {
      "The Nortador Symphony app is detected. Please\n" +
          "quit it to launch the Origin app."
    } else {
      "Internal error: web server failed to start.\n" +
          "Please restart the app or contact your\n" +
          "IT admin for further assistance."
    }
    AppErrorExit.exitWithDialog(
      exitStatus,
      message
    )
  }

  /**
   * allowSwitch now only triggers a warning. A null defaultProductType falls back to
   * DEFAULT_PRODUCT_TYPE, and the choice is persisted.
   */
  private fun handleProductUndefined(appConfig: AppConfig, persistentConfigDao: PersistentConfigDao, logger: KLogger): ProductType {
    if (appConfig.allowSwitch) {
      logger.warn("allowSwitch UI has been removed. Trying to use defaultProductType instead")
    }
    var defaultProductType = appConfig.defaultProductType
    if (defaultProductType == null) {
      defaultProductType = DEFAULT_PRODUCT_TYPE
    }
    persistentConfigDao.updateProductType(defaultProductType)
    if (appConfig.defaultProductType == null) logger.info("defaultProductType was not defined, falling back to SOLO")

    // The type is read back from the DAO after the update, so the caller gets exactly what was
    // stored rather than the local value.
    return persistentConfigDao.get().productType
  }
}
