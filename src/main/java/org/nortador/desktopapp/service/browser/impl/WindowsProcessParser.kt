package org.nortador.desktopapp.service.browser.impl

/**
 * Reads `netstat -a -n -o`: rows of protocol, local address, foreign address, state and pid. The browser
 * is the process whose connection goes to the app's port.
 */
class WindowsProcessParser : DefaultProcessParser() {
    override val headerRowBoundary: Int = 3

    override fun processRow(row: List<String>): String? {
        val columns = row.filter { it.isNotEmpty() }
        val processId = columns.lastOrNull() ?: return null
        return if (columns.size == 5 && columns[2].endsWith(":3513") && !isRejectedProcess("", processId)) processId else null
    }
}
