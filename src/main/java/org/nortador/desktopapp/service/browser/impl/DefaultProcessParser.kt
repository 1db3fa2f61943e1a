/*
 * Picks, from tabular process-listing lines, the first process id whose row is not a header row,
 * not a rejected command and not this JVM itself. process skips headerRowBoundary leading rows,
 * splits each remaining row on whitespace and hands the tokens to processRow, which expects the
 * command first and the id second; subclasses may override the header count and row handling.
 */
package org.nortador.desktopapp.service.browser.impl

import mu.KotlinLogging

open class DefaultProcessParser : ProcessParser {

    private val logger = KotlinLogging.logger { }

    private val rejectedProcesses = arrayOf("nortador", "java")

    open fun isRejectedProcess(command: String, pidToCheck: String): Boolean {
        logger.debug {
            "Checking command \"${command.ifBlank { "-unknown-" }}\" " +
                    "with processId $pidToCheck against current $currentPid"
        }
        val lowercaseCommand = command.lowercase()
        // The command must equal a rejected name exactly after lowercasing, so "java.exe" is not
        // rejected by name.
        return if (rejectedProcesses.contains(lowercaseCommand)) true else currentPid == pidToCheck
    }

    internal val currentPid = ProcessHandle.current().pid().toString()

    open val headerRowBoundary: Int = 1

    override fun process(lines: Array<String>): String? = lines
        .copyOfRange(headerRowBoundary, lines.size)
        .firstNotNullOfOrNull {
            processRow(it.split("\\s+".toRegex()))
        }

    /**
     * @param row tokens split by whitespace in row string
     *
     * @return the process id, or null if the row is rejected
     */
    open fun processRow(row: List<String>): String? {
        val command = row[0]
        val processId = row[1]
        return if (isRejectedProcess(command, processId)) null else processId
    }
}
