/*
 * Bootstraps the desktop app. `main` sets native library paths and proxy detection, starts Koin,
 * and resolves the static `AppConfig`, the logging service and the instance check in that order.
 * If another instance holds the mutex or the port, it exits through `exitDueToOtherDARunning`;
 * otherwise it launches the JavaFX application. `initOrUpdateCrashReporter` sets up the crash
 * reporter and an uncaught-exception handler that logs the error, shows a crash dialog and exits.
 */
package org.nortador.desktopapp

import java.awt.Toolkit
import java.io.File
import java.util.Locale

import javafx.application.Application
import javafx.application.Platform

import kotlinx.coroutines.runBlocking

import mu.KLogger
import mu.KotlinLogging

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import org.koin.core.context.startKoin
import org.koin.core.qualifier.named
import org.koin.java.KoinJavaComponent
import org.nortador.common.crashreporter.CrashReporter
import org.nortador.desktopapp.config.AppConfig
import org.nortador.desktopapp.crashreporter.LoadCrashReporterRegionEagerly
import org.nortador.desktopapp.crashreporter.mapToCrashReporterRegion
import org.nortador.desktopapp.http.proxy.GetProxyConfiguration
import org.nortador.desktopapp.log.LogbackService
import org.nortador.desktopapp.os.AppDataDirectory
import org.nortador.desktopapp.os.AppErrorExit
import org.nortador.desktopapp.os.ExitStatus
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.service.OtherDARunningService
import org.nortador.sharedui.logger
import org.nortador.sharedui.regionselection.Region
import org.nortador.sharedui.res.Strings

/**
 * `Application.launch` does not return until the JavaFX application exits, and with implicit exit
 * disabled that happens only through `Platform.exit` or a process exit.
 */
fun main(args: Array<String>) {
    // Runs first so that the JNA search path is already set when the later steps load native code.
    setJnaLibraryPaths()

    GetProxyConfiguration.enableProxyDetectionConditionally()
    if (HostOS.getHostOs().isMacOS()) {
        overlayFullScreenApps()
    }

    // Ensures that JavaFX Application thread isn't terminated after the last window is closed
    Platform.setImplicitExit(false)

    // Koin must be started before any `inject` below; the config is resolved under the
    // `named("static")` qualifier.
    startKoin { modules(startupModule) }
    val appConfig = object : KoinComponent {
        val value: AppConfig by inject(named("static"))
    }.value

    // Stored as Koin properties so that components resolved later can read the app name and the
    // raw arguments.
    KoinJavaComponent.getKoin().setProperty("appname", appConfig.appName)
    KoinJavaComponent.getKoin().setProperty("appargs", args)

    // Takes the config just resolved, before the logging service is resolved.
    AppDataDirectory.init(appConfig)

    // Resolved eagerly, before any logger below is created
    val logbackService = object : KoinComponent {
        val value: LogbackService by inject()
    }.value

    val otherDARunningService = object : KoinComponent {
        val value: OtherDARunningService by inject()
    }.value

    // Stop here when another desktop app already holds the mutex or the port
    runBlocking {
        if (otherDARunningService.isMutexOwnedByAnotherInstance ||
            otherDARunningService.isNortadorPortInUse()
        ) {
            val logger = KotlinLogging.logger {}
            exitDueToOtherDARunning(logger, otherDARunningService)
        }
    }

    Application.launch(OriginApplication::class.java)


}

fun setJnaLibraryPaths() {
    // Application directory; nothing to do when it isn't set.
    val appDir = System.getProperty("app.dir") ?: return

    val currentLocale = Locale.getDefault()
    // The OS name is lowercased with the default locale before the substring test.
    val osProperty = System.getProperty("os.name").lowercase(currentLocale)

    if (osProperty.contains("win")) {
        // For example, with `app.dir` set to `C:\app\lib` this gives
        // `C:\app\lib;C:\app\lib\..\bin`.
        val jnaLibraryPaths = listOf(File(appDir).absolutePath, File(appDir, "..\\bin"))
            .joinToString(File.pathSeparator)
        System.setProperty("jna.library.path", jnaLibraryPaths)

        // On Windows the same paths are also appended to java.library.path
        val java_library_path = listOf(System.getProperty("java.library.path"), jnaLibraryPaths).joinToString(File.pathSeparator)
        System.setProperty("java.library.path", java_library_path)
    } else {
        // The bundled runtime lib directory comes first, then the app directory, joined with `:`
        // on Unix-like systems.
        listOf(File(appDir, "../runtime/Contents/Home/lib"), File(appDir).absolutePath)
            .joinToString(File.pathSeparator)
            .also { System.setProperty("jna.library.path", it) }
    }
}

/**
 * Marks the app as a macOS UI element (no Dock icon or menu bar) before AWT is initialized.
 */
private fun overlayFullScreenApps() {
    System.setProperty("apple.awt.UIElement", "true")
    // Touching the toolkit initializes AWT once the property above is set.
    Toolkit.getDefaultToolkit()
}

// Without a region, the crash reporter region is loaded from LoadCrashReporterRegionEagerly.
fun initOrUpdateCrashReporter(appConfig: AppConfig, region: Region? = null): CrashReporter {
    // Until the full handler below is installed, any uncaught exception just exits the JavaFX
    // platform.
    Thread.setDefaultUncaughtExceptionHandler { _, _ -> Platform.exit() }

    // The region is computed only when the lambda runs. An explicit region is mapped, and a
    // missing region or a null mapping falls back to loading the region eagerly.
    val crashReporterRegionLambda = { region?.let { mapToCrashReporterRegion(it) } ?: LoadCrashReporterRegionEagerly()() }

    val crashReporter = CrashReporter.getInstance()

    crashReporter.initialize(appConfig.appVersion, appConfig.appEnv.name, crashReporterRegionLambda)

    // Captures the default handler in place after `initialize` has run, so the new handler can
    // chain to it.
    val oldUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()

    Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
        logger.error { "Uncaught exception in thread ${thread.name}: ${throwable.message}" }
        logger.error { "Uncaught exception stacktrace ${throwable.stackTraceToString()}" }
        // The dialog is shown on the JavaFX thread; the trailing lambda then reports the error and
        // terminates the process.
        Platform.runLater {
            AppErrorExit.exitWithDialog(ExitStatus.UnhandledException,
                String.format(Strings.DIALOG_CRASH_MESSAGE, throwable.message))
            {
                // SoloNativeUIHelper link errors are not passed on to the previous handler
                val avoidReportingClassLoaderException = (throwable is UnsatisfiedLinkError)
                        && throwable.message?.contains("SoloNativeUIHelper") == true
                if(!avoidReportingClassLoaderException){
                    oldUncaughtExceptionHandler?.uncaughtException(thread, throwable)
                }
                System.exit(ExitStatus.UnhandledException.status)
                throw RuntimeException("System.exit returned normally, while it was supposed to halt JVM.")
            }
        }
    }
    return crashReporter
}

suspend fun exitDueToOtherDARunning(logger: KLogger, otherDARunningService: OtherDARunningService) {
    // A second instance of this app is brought to the front and exited quietly, without a dialog.
    if (otherDARunningService.isMutexOwnedByAnotherInstance ||
            otherDARunningService.isAnotherOriginInstance()) {
        logger.warn("Another Contoso Desk instance is running, trying to bring the other instance to the front...")
        otherDARunningService.bringOtherOriginInstanceToFront()
        AppErrorExit.exit(ExitStatus.OtherSoloInstance)
    }
    // A conflict with the other app type gets its own dialog.
    if (otherDARunningService.isSCInstance()) {
        logger.error("Unable to start Contoso Desk app because SC DA is running")
        AppErrorExit.exitWithDialog(ExitStatus.OtherSCInstance, Strings.DIALOG_OTHER_INSTANCE_SC_MESSAGE)
    }
    // The fallback when neither check above matched.
    logger.error("Unable to start DesktopApp properly. Something failed")
    AppErrorExit.exitWithDialog(ExitStatus.WebServerUnknownError, Strings.DIALOG_UNKNOWN_WEBSERVER_ERROR_MESSAGE)
}
