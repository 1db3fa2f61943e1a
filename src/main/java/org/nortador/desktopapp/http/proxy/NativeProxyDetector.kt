/*
 * Finds the system proxy on Windows by running a bundled executable matching the CPU architecture,
 * with the URL as its only argument. The output is mapped as follows: DIRECT becomes "", an empty
 * first line becomes null, and anything else is returned whole. Any failure also becomes null. The
 * executable is looked for first in the "bin" folder next to the app.dir directory, then in the
 * working directory, then in its parent.
 */
package org.nortador.desktopapp.http.proxy

import com.lordcodes.turtle.shellRun
import java.io.File
import java.io.FileNotFoundException
import java.nio.file.Path
import mu.KotlinLogging
import org.nortador.desktopapp.os.Arch
import org.nortador.desktopapp.os.HostOS

class NativeProxyDetector(private val dataDirectoryPath: String) {
    companion object {
        const val EXECUTABLE_NAME_X64 = "windowsproxydetector-x64.exe"
        const val EXECUTABLE_NAME_ARM64 = "windowsproxydetector-arm64.exe"

    }

    private val logger = KotlinLogging.logger {}

    /**
     * On other OSes this returns null, so GetProxyConfiguration moves straight to ProxySelector.
     */
    fun detectProxy(url: String): String? =
        if (HostOS.hostOs.isWindows())
            detectProxyWindows(url)
        else
            null

    private fun detectProxyWindows(url: String): String? {
         // runCatching turns a missing executable, an unsupported architecture and process
         // failures into a logged error and a null result.
         return runCatching {
            val result = shellRun(
                getExecutablePath(),
                listOf(url)
            )

            val lines = result.lines()
            // DIRECT is mapped to "" because parseProxyString treats a blank string as a direct
            // connection. In any other case the full output, not just its first line, is parsed as
            // host:port.
            if (lines.first() == "DIRECT") {
                ""
            } else if (lines.first() == "") {
                null
            } else {
                result
            }
        }.onFailure {
            logger.error(it) { "Error resolving proxy for $url" }
        }.getOrNull()
    }

    private fun getExecutablePath(): String {
        // For example, app.dir "C:\App\app" resolves to "C:\App\bin\windowsproxydetector-x64.exe".
        val relativeParentPath = System
            .getProperty("app.dir")
            ?.let {
                val executableName = getArchitectureSpecificExecutable()
                Path.of(it)
                    .parent
                    .resolve("bin")
                    .resolve(executableName)
                    .toFile()
                    .absolutePath
            }

        return relativeParentPath ?: resolveDevelopmentExecutable(getArchitectureSpecificExecutable())
    }

    /**
     * Arch.X86 selects the x64 executable. Any other OS or architecture throws, and
     * detectProxyWindows catches that.
     */
    private fun getArchitectureSpecificExecutable() =
        when {
            HostOS.hostOs.isWindows() && HostOS.hostArch == Arch.X86 -> EXECUTABLE_NAME_X64
            HostOS.hostOs.isWindows() && HostOS.hostArch == Arch.ARM -> EXECUTABLE_NAME_ARM64

            else -> throw IllegalStateException("native proxy detector not available for this OS")
        }

    /**
     * A match in the working directory is returned as the relative name unchanged, while a match
     * in the parent directory is returned as an absolute path.
     */
    private fun resolveDevelopmentExecutable(executableName: String): String {
        val localExecutable = File(executableName)
        if (localExecutable.exists()) {
            return executableName
        }

        val developmentExecutable =
            File("..", executableName)

        if (developmentExecutable.exists()) {
            return developmentExecutable.absolutePath
        }

        throw FileNotFoundException("native proxy detector not found")
    }
}
