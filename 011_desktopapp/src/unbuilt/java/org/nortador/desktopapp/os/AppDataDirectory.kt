package org.nortador.desktopapp.os

import com.sksamuel.hoplite.ConfigFailure
import com.sksamuel.hoplite.fp.Validated
import net.harawata.appdirs.AppDirs
import net.harawata.appdirs.AppDirsFactory
import org.nortador.desktopapp.config.AppConfig
import java.io.File

object AppDataDirectory {
    private val appDirs: AppDirs = AppDirsFactory.getInstance()

    private var dataDir: String? = null

    fun init(appConfig: Validated<ConfigFailure, AppConfig>) {
        // A configuration failure falls back to the default name and vendor, so a data directory
        // is still chosen.
        val (appName, appVendor) = appConfig.fold(
            { "acme-desktop" to "Acme Labs" },
            { it.appName to it.appVendor }
        )

        dataDir = appDirs.getUserDataDir(appName, null, appVendor).also {
            // Publishes the path as a system property under DESKTOP_APP_DIR.
            System.setProperty("DESKTOP_APP_DIR", it)
            File(it).mkdirs()
        }
    }

    /**
     * Throws NullPointerException if read before init has run.
     */
    val appDataDirectory: String get() = dataDir!!
}
