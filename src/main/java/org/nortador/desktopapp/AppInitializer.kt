/*
 * Starts the desktop app. It shows the UI, runs the caller's block, then reads the stored product
 * type and persists a default when the type is undefined. For SOLO it runs the startup hooks,
 * registers hardware providers and starts the HTTP server from the registration callback; any
 * other type exits with a dialog. A failed server start is handled on an IO coroutine that checks
 * for other running instances, reports a failure status and exits. When a device id is stored, it
 * is placed on the logging MDC for the duration of startup.
 */
package org.nortador.desktopapp

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import mu.KLogger
import mu.KotlinLogging
import org.nortador.desktopapp.config.AppConfig
import org.nortador.desktopapp.http.HttpServer
import org.nortador.desktopapp.log.LogbackService
import org.nortador.desktopapp.log.deviceIdMDCKey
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
import org.nortador.sharedui.viewmodels.usecases.ObserveWebServerStartedUseCase.Status
import org.slf4j.MDC

/**
 * Every dependency is injected. migrationResult is only read in init and is not kept as a field.
 */
class AppInitializer internal constructor(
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
    private val hardwareProviders: HardwareProviders,
    private val uiHelper: UIHelper,
    migrationResult: MigrationResult
) {
    private val logger = KotlinLogging.logger {}

    init {
        // Only CRITICALLY_FAILED produces output, a warning; every other result passes silently.
        when (migrationResult) {
            MigrationResult.UNNECESSARY -> { }
            MigrationResult.CRITICALLY_FAILED -> {
                logger.warn {
                    "Xodus migration is no longer possible. " +
                        "Recovered by deleting the Xodus database, clearing the app configuration."
                }
            }
            else -> { }
        }
    }

    @Suppress("TooGenericExceptionCaught")
    suspend fun initializeUIAndStart(
        block: () -> Unit
    ) {
        logger.debug { "Starting UI" }
        uiHelper.setWindowFlags()
        soloAppWrapper.start()

        block()

        // Pairs the MDC key with the stored deviceId. A null id takes the branch below, which
        // starts the same way but with nothing attached to the MDC.
        val (key, deviceId) = deviceIdMDCKey to deviceDataDao.get().deviceId

        // Without a deviceId there is nothing to attach to the MDC.
        if (deviceId == null) {
            when (val productType = determineProductType()) {
                ProductType.SOLO -> startSoloApp()
                else -> exitUnknownProductType(productType)
            }

            return
        }

        // Attach the deviceId to the MDC while starting, restoring the previous value afterwards.
        val state = MDC.get(key)
        try {
            MDC.putCloseable(key, deviceId).use {
                when (val productType = determineProductType()) {
                    ProductType.SOLO -> startSoloApp()
                    else -> exitUnknownProductType(productType)
                }
            }
        } finally {
            state?.let { MDC.put(key, it) }
        }
    }

    /**
     * Formats the unsupported type into the dialog text and exits with
     * ExitStatus.UnsupportedProductType.
     */
    private fun exitUnknownProductType(productType: ProductType) {
        logger.error("Product type $productType is not implemented. Exiting the application.")

        AppErrorExit.exitWithDialog(
            ExitStatus.UnsupportedProductType,
            String.format(Strings.DIALOG_UNSUPPORTED_PRODUCT_TYPE_MESSAGE, productType)
        )
    }

    /**
     * A stored UNDEFINED is resolved and persisted by handleProductUndefined; any other stored
     * value is returned unchanged.
     */
    private fun determineProductType(): ProductType =
        when (val productType = persistentConfigDao.get().productType) {
            ProductType.UNDEFINED -> handleProductUndefined(appConfig, persistentConfigDao, logger)
            else -> productType
        }

    /**
     * Hooks are initialized before they run. The server start sits inside the lambda given to
     * register, so it waits for that callback, which the log text ties to every provider being
     * registered.
     */
    private suspend fun startSoloApp() {
        logger.debug { "Starting chat handler" }

        logger.debug { "Starting hooks" }
        hook.initialize()
        hook.run()

        logger.debug { "Registering hardware providers" }
        hardwareProviders.register {
            logger.debug { "All providers registered OK, so we can start the HTTP server" }

            // Status.Started is reported only if server.start returns without throwing. A throw
            // from either call is handed to a new IO-scope coroutine that is not tied to this
            // class.
            runCatching {
                server.start()
                observeWebServerStartedUseCase.onWebServerStatusChanged(Status.Started)
            }.onFailure { throwable ->
                CoroutineScope(Dispatchers.IO).launch { handleServerStartFailure(throwable) }
            }
        }
    }

    /**
     * Another Origin instance is checked first; it exits with an informational dialog and no
     * status update. Otherwise one SC check chooses the log text, status, exit status and message.
     * For example, true gives FailedOtherSCApp, OtherSCInstance and the SC dialog message.
     */
    private suspend fun handleServerStartFailure(cause: Throwable) {
        logger.error("HTTP server could not be started", cause)

        if (otherDARunningService.isAnotherOriginInstance()) {
            logger.warn("Another Nortador Origin instance is running...")

            AppErrorExit.exitWithDialog(
                ExitStatus.OtherSoloInstance,
                DialogType.Informational,
                Strings.DIALOG_OTHER_INSTANCE_ORIGIN_MESSAGE
            )
            return
        }

        val isScInstance = otherDARunningService.isSCInstance()
        KotlinLogging.logger {}.error(
            if (isScInstance) {
                "Unable to start Nortador Origin app because SC DA is running"
            } else {
                "Unable to start DesktopApp properly. Something failed"
            }
        )

        observeWebServerStartedUseCase.onWebServerStatusChanged(
            if (isScInstance) Status.FailedOtherSCApp else Status.FailedUnknown
        )

        AppErrorExit.exitWithDialog(
            if (isScInstance) ExitStatus.OtherSCInstance else ExitStatus.WebServerUnknownError,
            if (isScInstance) Strings.DIALOG_OTHER_INSTANCE_SC_MESSAGE
            else Strings.DIALOG_UNKNOWN_WEBSERVER_ERROR_MESSAGE
        )
    }

    /**
     * allowSwitch only triggers a warning. The configured default, or DEFAULT_PRODUCT_TYPE when
     * that is null, is written to the persistent config. The config is then re-read, so the caller
     * gets whatever the DAO actually stored.
     */
    private fun handleProductUndefined(
        appConfig: AppConfig,
        persistentConfigDao: PersistentConfigDao,
        logger: KLogger
    ): ProductType {
        if (appConfig.allowSwitch) {
            logger.warn("allowSwitch UI has been removed. Trying to use defaultProductType instead")
        }

        val defaultProductType = appConfig.defaultProductType ?: DEFAULT_PRODUCT_TYPE

        persistentConfigDao.updateProductType(defaultProductType)

        if (appConfig.defaultProductType == null) {
            logger.info("defaultProductType was not defined, falling back to SOLO")
        }

        return persistentConfigDao.get().productType
    }
}
