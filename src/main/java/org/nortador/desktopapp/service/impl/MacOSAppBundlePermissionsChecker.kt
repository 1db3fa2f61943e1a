package org.nortador.desktopapp.service.impl

import java.io.File

object MacOSAppBundlePermissionsChecker {
    /**
     * Whether this user may replace the `.app` bundle that holds the running app (`app.dir`).
     */
    fun isAppBundleWriteable(): Boolean =
        generateSequence(System.getProperty("app.dir")?.let { File(it).absoluteFile }) { it.parentFile }
            .firstOrNull { it.name.endsWith(".app") }
            ?.canWrite() ?: false
}
