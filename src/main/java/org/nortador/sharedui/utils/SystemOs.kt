package org.nortador.sharedui.utils

import java.io.File
import java.util.Base64

enum class SystemOs { WINDOWS, MACOS, LINUX }

fun getTargetOs(): SystemOs = targetOs

/**
 * Folder where Windows writes its driver installation (SetupAPI) logs.
 */
val driverInstallationLogsPath: String
    get() = "${System.getenv("SystemRoot") ?: "C:\\Windows"}\\INF"

fun File.readAsBase64(): String = Base64.getEncoder().encodeToString(readBytes())
