/*
 * Detects which browser holds the local connection, and which profile it last used. lookupType
 * lists connections (netstat on Windows, lsof for tcp:3513 elsewhere), and an OS-specific parser
 * extracts a pid from that listing. It then finds the live process with that pid and maps its
 * command path to a browser type; any miss along the way gives UNDEFINED. lookupProfile reads the
 * browser's profile file as JSON and takes the first last-active profile name.
 */
package org.nortador.desktopapp.service.browser.impl

import com.lordcodes.turtle.ShellRunException
import com.lordcodes.turtle.shellRun
import com.nfeld.jsonpathkt.JsonPath
import com.nfeld.jsonpathkt.extension.read
import java.nio.file.Files
import kotlin.io.path.readText
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import mu.KotlinLogging
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.service.browser.BrowserApplications
import org.nortador.desktopapp.service.browser.BrowserLookup
import org.nortador.desktopapp.storage.BrowserType

class BrowserLookupImpl(
    private val browserApplications: BrowserApplications,
    private val hostOs: OS
) : BrowserLookup {

    /**
     * For a file containing {"profile":{"last_active_profiles":["Default"]}}, this query yields
     * "Default".
     */
    private val jsonQuery = "$.profile.last_active_profiles[0]"

    private val logger = KotlinLogging.logger { }

    override suspend fun lookupType(): BrowserType {
        // The result stays UNDEFINED unless both a pid is parsed and a live process with that pid
        // is found.
        var browserType: BrowserType? = BrowserType.UNDEFINED
        getPid()?.run {
            logger.debug { "Browser connection found with pid: $this" }
            ProcessHandle.allProcesses()
                .filter { process -> process.pid().toString() == this }
                .findFirst().ifPresent {
                    // command() is empty when the OS withholds the path, and get() then throws out
                    // of lookupType.
                    val cmd = it.info().command().get()
                    logger.debug { "Process found with pid: $this " }
                    logger.debug { "Browser cmd being used: $cmd " }
                    // A command no known browser matches also maps to UNDEFINED.
                    browserType = browserApplications.getBrowserFromCmd(cmd)?.type ?: BrowserType.UNDEFINED
                }
        }
        return browserType ?: BrowserType.UNDEFINED
    }

    override suspend fun lookupProfile(type: BrowserType): String? {
        val browserApplication = browserApplications.getBrowserFromType(type)
        // The result is null when the type has no profile file location or the file does not
        // exist.
        return browserApplication.profileFileLocation?.let {
            if (Files.exists(it)) {
                val localState = it.readText()
                val jsonPath = JsonPath.parse(localState)
                jsonPath?.read<String>(jsonQuery)
            } else {
                null
            }
        }
    }

    private suspend fun getPid(): String? {
        val output = if (hostOs.isWindows) {
            // Starting the process blocks, so it runs on the IO dispatcher.
            val process = withContext(Dispatchers.IO) {
                ProcessBuilder("netstat", "-a", "-n", "-o").start()
            }
            // A non-zero netstat exit throws here and is not caught, unlike the lsof branch below.
            process!!.retrieveOutput()
        } else {
            // lsof exits with an error code when no process has the port open: no output then.
            try {
                shellRun("lsof", arrayListOf("-i", "tcp:3513"))
            } catch (_: ShellRunException) {
                ""
            }
        }
        logger.debug { "Processes found:" }
        logger.debug { output }
        // Output of "" gives a null pid, which leaves lookupType at UNDEFINED.
        return processOutput(output)
    }

    private fun processOutput(output: String): String? {
        val result = if (output.isNotEmpty()) {
            val lines = output.lines().toTypedArray()
            if (hostOs.isWindows) WindowsProcessParser().process(lines) else DefaultProcessParser().process(lines)
        } else {
            null
        }
        return result
    }

    // Returns the trimmed standard output, or throws with the error output on a non-zero exit code
    private fun Process.retrieveOutput(): String {
        // Standard output is read to its end before waitFor, so the child cannot stall on a full
        // output pipe; the error stream is read only after a failed exit.
        val outputText = inputStream.bufferedReader().use { it.readText() }
        val exitCode = waitFor()
        if (exitCode == 0) {
            return outputText.trim()
        }
        val errorText = errorStream.bufferedReader().use { it.readText() }
        throw ShellRunException(exitCode, errorText.trim())
    }
}
