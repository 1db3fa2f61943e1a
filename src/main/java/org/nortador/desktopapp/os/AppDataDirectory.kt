/*
 * Finds the per-user data directory for the app's name and vendor, creates it, and publishes its
 * path as the DESKTOP_APP_DIR system property. init must run before appDataDirectory is read.
 */
package org.nortador.desktopapp.os

import net.harawata.appdirs.AppDirs
import net.harawata.appdirs.AppDirsFactory
import org.nortador.desktopapp.config.AppConfig
import java.io.File

object AppDataDirectory {
    private val appDirs: AppDirs = AppDirsFactory.getInstance()

    private var dataDir: String? = null

    fun init(appConfig: AppConfig) {
        val (appName, appVendor) = appConfig.appName to appConfig.appVendor

        dataDir = appDirs.getUserDataDir(appName, null, appVendor).also {
            System.setProperty("DESKTOP_APP_DIR", it)
            // The result of mkdirs is ignored, so a directory that already exists is fine.
            File(it).mkdirs()
        }
    }

    /**
     * Throws NullPointerException if read before init.
     */
    val appDataDirectory: String get() = dataDir!!
}
