package org.nortador.desktopapp.startup.early.impl

import org.nortador.desktopapp.os.AppErrorExit
import org.nortador.desktopapp.os.Arch
import org.nortador.desktopapp.os.ExitStatus
import org.nortador.desktopapp.os.HostOS
import org.nortador.desktopapp.startup.early.StartUpHook
import org.nortador.sharedui.res.Strings

/**
 * Asserts that the application and the host architecture that it's running in are the same.
 * Fat binaries are not checked.
 */
open class MacOsArchitectureValidator(private val appFatBinary: Boolean) : StartUpHook {

    // region assert library architecture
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
     * Captures the last word of the first output line, e.g. "libnio.dylib: Mach-O 64-bit
     * dynamically linked shared library arm64" gives "arm64".
     */
    private val regex = """^[^:]+: Mach-O 64-bit dynamically linked shared library (\w+)$""".toRegex()
    // endregion


    override val shouldRun: Boolean
        get() = HostOS.hostOs.isMacOS && !appFatBinary

    /**
     * If the bundled libraries don't match the host architecture, shows a dialog naming the host
     * architecture and exits the app.
     */
    override fun runStartupHookAtT0() {
        // Check architecture
        if (!isSameArchitecture()) {
            val arch = when (HostOS.hostRealArch) {
                Arch.ARM -> "Apple Silicon"
                Arch.X86 -> "Intel"
                else -> "(unknown)"
            }
            AppErrorExit.exitWithDialog(
                status = ExitStatus.WrongArchitecture,
                message = Strings.DIALOG_WRONG_ARCHITECTURE_MESSAGE.format(arch),
            )
        }
    }

    /**
     * Just check that some libraries in the jre are from the same type of architecture (x86 or m1) as the system.
     * Valid on a macOS machine.
     */
    private fun isSameArchitecture(): Boolean {
        val hostArch = HostOS.hostRealArch
        // Without app.dir there is nothing to inspect, so the check passes.
        val appDir = System.getProperty("app.dir") ?: return true
        // For example, ".../X.app/Contents/Resources" becomes
        // ".../X.app/Contents/runtime/Contents/Home/lib/". The trailing slash lets a library name
        // be appended directly.
        val dir = appDir.replace("/Contents/Resources", basePath)
        // First library reporting a known architecture decides
        val architectures = libraries.firstNotNullOfOrNull {
            val libFilename = dir + it
            // A failing or unparseable file call skips to the next library instead of failing the
            // check.
            runCatching { getLibraryArchitecture(libFilename) }.getOrNull()
                ?.takeIf { arch -> arch == "x86_64" || arch == "arm64" }
        }

        // If no library reports x86_64 or arm64, the app is not blocked.
        return when (architectures) {
            "x86_64" -> hostArch == Arch.X86
            "arm64" -> hostArch == Arch.ARM
            else -> true
        }
    }

    /**
     * Returns a library architecture or null if the file command wasn't executed correctly
     *
     * @param libFilename full path of library filename
     * @return library architecture (x86_64, arm64) or null
     */
    protected open fun getLibraryArchitecture(libFilename: String): String? {
        val process = ProcessBuilder("file", libFilename).start()
        // All of stdout is read before waitFor, so a full output pipe cannot stall the child
        // process.
        val output = process.inputStream.bufferedReader().readLines()
        val status = process.waitFor()

        return when {
            // A non-zero exit, empty output or a first line that doesn't match the regex all give
            // null.
            status == 0 && output.isNotEmpty() -> regex.find(output[0])?.groupValues?.get(1)
            else -> null
        }
    }
}
