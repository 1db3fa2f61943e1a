/*
 * On macOS, launches a helper app from inside the bundle during the second startup phase and
 * passes it this process's pid as its only argument. The launch goes through the `open` command
 * and returns without waiting. Nothing is launched when app.dir is unset.
 */
package org.nortador.desktopapp.startup.early.impl

import java.lang.management.ManagementFactory
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.startup.early.StartUpHook

class MacOsDockIconStarter(private val appArgs: Array<String>) : StartUpHook {
    companion object {
        const val DOCK_ICON_HELPER_APP = "/Contents/MacOS/Nortador Origin.app"
    }

    override val shouldRun: Boolean
        get() = HostOS.hostOs.isMacOS

    override fun runStartupHookAtT1() {
        startMacOsDockIconHelper()
    }

    private fun startMacOsDockIconHelper() {
        val appDir = System.getProperty("app.dir") ?: return
        // Resolves the helper inside the bundle, e.g. /X.app/Contents/Resources becomes
        // /X.app/Contents/MacOS/Nortador Origin.app.
        val dockIconHelperApp: String = appDir
            .replace("/Contents/Resources", DOCK_ICON_HELPER_APP)

        // The pid of this JVM, sent to the helper as text after --args.
        val pid: Long = ManagementFactory.getRuntimeMXBean().pid

        // Arguments are passed directly to `open`, without going through a shell
        ProcessBuilder(
            listOf(
                "open", dockIconHelperApp, "--args", pid.toString()
            )
        ).redirectOutput(ProcessBuilder.Redirect.PIPE).redirectError(ProcessBuilder.Redirect.PIPE).start()
    }
}
