/*
 * Stops startup on macOS when the bundled Java runtime was built for a different CPU than the one
 * the machine really has. runStartupHookAtT0 calls isSameArchitecture, which builds paths to
 * several runtime libraries from the app.dir property. It asks getLibraryArchitecture about each
 * library in turn, and that method runs the `file` command. The first library with a recognised
 * architecture decides the answer; if none has one, or app.dir is unset, startup continues. On a
 * mismatch two error counters are raised and the app exits through a dialog naming the
 * architecture to download.
 */
package org.nortador.desktopapp.startup.early.impl

import java.io.BufferedReader
import org.nortador.desktopapp.metrics.Metric
import org.nortador.desktopapp.metrics.MetricName
import org.nortador.desktopapp.os.AppErrorExit
import org.nortador.desktopapp.os.Arch
import org.nortador.desktopapp.os.ExitStatus
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.startup.early.StartUpHook

/**
 * On macOS, ensure that the app architecture (arm64 or x86_64) matches the OS architecture.
 * Exit with error if different.
 */
open class MacOsArchitectureValidator : StartUpHook {
    /**
     * Checked in order; later entries only matter when earlier ones are missing or report no
     * recognised architecture.
     */
    private val libraries = listOf(
        "libjava.dylib",
        "libosxapp.dylib",
        "libosx.dylib",
        "libosxsecurity.dylib",
        "libnio.dylib",
        "libnet.dylib",
    )
    private val basePath = "/Contents/runtime/Contents/Home/lib/"
    /**
     * Captures the last word of the first output line, e.g. "x: Mach-O 64-bit dynamically linked
     * shared library arm64" yields arm64; any other line shape gives no match.
     */
    private val regex = "^[^:]+: Mach-O 64-bit dynamically linked shared library (\\w+)$".toRegex()

    override val shouldRun: Boolean
        get() = HostOS.hostOs.isMacOS

    override fun runStartupHookAtT0() {
        val isValidArch = isSameArchitecture()
        if (!isValidArch) {
            Metric.instance().apply {
                counterIncrement(MetricName.APP_ERROR_START_WRONG_ARCHITECTURE)
                counterIncrement(MetricName.APP_ERROR_START)
            }
            val arch = when(HostOS.hostRealArch) {
                Arch.UNKNOWN -> "(unknown)"
                Arch.ARM -> "Apple Silicon"
                Arch.X86 -> "Intel"
            }
            val exitMessage = """
                This Nortador app is not compatible with your
                processor architecture. Contact your admin to
                download the %1${"\$"}s Mac app.
            """.trimIndent()
            AppErrorExit.exitWithDialog(status = ExitStatus.WrongArchitecture, message = exitMessage.format(arch))
        }
    }

    private fun isSameArchitecture(): Boolean {
        val realArch = HostOS.hostRealArch
        val appDir = System.getProperty("app.dir") ?: return true
        // E.g. /X.app/Contents/Resources becomes /X.app/Contents/runtime/Contents/Home/lib/, so
        // app.dir must contain /Contents/Resources for the libraries to be found.
        val libsPath = appDir.replace("/Contents/Resources", basePath)
        for (lib in libraries) {
            val libFilename = "$libsPath$lib"

            val arch = getLibraryArchitecture(libFilename)
            when (arch) {
                "x86_64" -> {
                    return realArch == Arch.X86
                }

                "arm64" -> {
                    return realArch == Arch.ARM
                }

                else -> {
                }
            }
        }
        // File not found so return same architecture and allow app to try to start
        return true
    }

    protected open fun getLibraryArchitecture(libFilename: String): String? {
        val process = ProcessBuilder("file", libFilename).start()

        // Read the output
        val reader = BufferedReader(process.inputStream.reader())
        val output = reader.readLines()

        // Wait for the process to finish
        val exitCode = process.waitFor()

        if (exitCode == 0 && output.isNotEmpty()) {
            val matchResult = regex.find(output[0])
            if (matchResult != null) {
                return matchResult.groupValues[1]
            }
        }

        return null
    }
}
