package org.nortador.desktopapp.crashreporter

import java.lang.management.ManagementFactory

/**
 * Takes a dump of every live thread, with its locks, for a fatal report.
 */
class ThreadDumpRecorder {
    fun record(): String =
        ManagementFactory.getThreadMXBean()
            .dumpAllThreads(true, true)
            .joinToString("") { it.toString() }
}
