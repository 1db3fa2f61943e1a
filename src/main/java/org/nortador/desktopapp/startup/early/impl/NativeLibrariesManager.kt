package org.nortador.desktopapp.startup.early.impl

import java.io.File
import org.nortador.desktopapp.os.AppDataDirectory
import org.nortador.desktopapp.startup.early.StartUpHook

/**
 * Native libraries that the app's Java libraries unpack at run time (the keyboard hook among them)
 * go to one folder in the data directory, not to the system's temporary folder.
 */
class NativeLibrariesManager : StartUpHook {
    companion object {
        fun getNativeLibrariesFolder(): File = File(AppDataDirectory.appDataDirectory, "native").apply { mkdirs() }
    }

    override val shouldRun: Boolean = true

    override fun runStartupHookAtT0() {
        System.setProperty("jnativehook.lib.path", getNativeLibrariesFolder().absolutePath)
    }
}
