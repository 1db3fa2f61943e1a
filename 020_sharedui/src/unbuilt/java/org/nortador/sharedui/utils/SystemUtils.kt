/*
 * Detects the host OS once when the file loads and lazily finds the file name of the running
 * executable.
 */
package org.nortador.sharedui.utils

import java.nio.file.Paths
import kotlin.io.path.name

val targetOs = run {
    val osName = System.getProperty("os.name")
    when {
        osName.contains("Mac") -> SystemOs.MACOS
        osName.startsWith("Win") -> SystemOs.WINDOWS
        osName.startsWith("Linux") -> SystemOs.LINUX
        else -> throw IllegalStateException("Unsupported OS: $osName")
    }
}

val processName by lazy {
    ProcessHandle.current().info().command().let {
        // Empty when the platform reports no command for this process.
        if (it.isPresent) Paths.get(it.get()).fileName.name else ""
    }
}
