/*
 * Works out which browser is connected to the app and which profile it last used. lookupType gets
 * a process id from netstat on Windows or from lsof on port 3513 elsewhere, parses that output
 * with an OS-specific parser, and matches the process's command against the known browser
 * applications. lookupProfile reads the browser's profile JSON file and takes the first entry of
 * profile.last_active_profiles. Missing data ends as UNDEFINED or null, but a failing netstat
 * throws ShellRunException out of lookupType.
 */
package org.nortador.desktopapp.service.browser.impl

import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.JsonNode
import com.lordcodes.turtle.ShellRunException
import com.lordcodes.turtle.shellRun
import com.nfeld.jsonpathkt.JsonPath
import com.nfeld.jsonpathkt.util.JacksonUtil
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
     * Applied token by token in lookupProfile: profile, then last_active_profiles, then element 0.
     */
    private val jsonQuery = "$.profile.last_active_profiles[0]"
    private val logger = KotlinLogging.logger {}

    override suspend fun lookupType(): BrowserType {
        val pid = getPid()
        if (pid != null) {
            logger.debug { "Browser connection found with pid: $pid" }
            // Reassigned inside the ifPresent lambda, so it must be a var; if no running process
            // has the pid, it stays UNDEFINED.
            var browserType: BrowserType? = BrowserType.UNDEFINED

            // Pids are compared as decimal strings, since getPid returns text; the first match is
            // used.
            val process = ProcessHandle.allProcesses()
                .filter { p -> p.pid().toString() == pid }
                .findFirst()
            process.ifPresent { p ->
                val cmd = p.info().command().get()
                logger.debug { "Process found with pid: $pid " }
                logger.debug { "Browser cmd being used: $cmd " }
                // A command that matches no known browser gives UNDEFINED.
                browserType = browserApplications.getBrowserFromCmd(cmd)?.type ?: BrowserType.UNDEFINED
            }
            return browserType ?: BrowserType.UNDEFINED
        }

        return BrowserType.UNDEFINED
    }

    override suspend fun lookupProfile(type: BrowserType): String? {
        val browser = browserApplications.getBrowserFromType(type)

        // A browser with no profile file location yields null.
        return browser.profileFileLocation?.let { path ->
            if (Files.exists(path)) {
                val jsonDoc = path.readText()
                // This return is a non-local return from lookupProfile itself.
                return JsonPath.parse(jsonDoc)?.let { doc ->
                    if (!doc.isMissingNode && !doc.isNull) {
                        // Each token reads from the node the previous one produced; once a step
                        // gives null, it stays null to the end.
                        val lastProfileToken = JsonPath(jsonQuery).tokens.fold(doc as JsonNode?) { curr, token -> curr?.let { token.read(it) } }
                        lastProfileToken?.let { currentToken ->
                            if (!currentToken.isNull && !currentToken.isMissingNode) {
                                try {
                                    // A value that cannot be converted to a String is caught and
                                    // gives null.
                                    JacksonUtil.mapper.convertValue(currentToken, object : TypeReference<String>() {})
                                } catch (ex: Exception) {
                                    null
                                }
                            } else {
                                null
                            }
                        }
                    } else {
                        null
                    }
                }
            } else {
                null
            }
        }
    }

    private suspend fun getPid(): String? {
        val output = when {
            hostOs.isWindows() -> {
                // Starting the process blocks, so it runs on the IO dispatcher.
                val process = withContext(Dispatchers.IO) {
                    ProcessBuilder("netstat", "-aonp", "tcp")
                        .redirectOutput(ProcessBuilder.Redirect.PIPE)
                        .redirectError(ProcessBuilder.Redirect.PIPE)
                        .start()
                }
                retrieveOutput(process)
            }
            else -> {
                shellRun("lsof", listOf("-i", "tcp:3513"))
            }
        }
        logger.debug { "Processes found:" }
        logger.debug { output }
        return processOutput(output = output)
    }

    private fun processOutput(output: String): String? {
        // Empty output skips the parsers and returns null.
        return if (output.isNotEmpty()) {
            val lines = output.lines().toTypedArray()
            when {
                hostOs.isWindows() -> WindowsProcessParser().process(lines)
                else -> DefaultProcessParser().process(lines)
            }
        } else {
            null
        }
    }

    private fun retrieveOutput(process: Process): String {
        // Standard output is read to the end before waitFor, so the child is not left blocked on a
        // full output pipe.
        val outputText = process.inputStream.bufferedReader().use { it.readText() }
        val exitCode = process.waitFor()
        if (exitCode == 0) { // Success
            return outputText.trim()
        } else { // Failure
            val errorText = process.errorStream.bufferedReader().use { it.readText() }
            throw ShellRunException(exitCode, errorText.trim())
        }
    }
}
