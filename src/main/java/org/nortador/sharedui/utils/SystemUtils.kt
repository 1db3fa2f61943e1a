/*
 * Detects the host OS from os.name and builds Windows shell paths from environment variables, with
 * hard-coded fallbacks.
 */
package org.nortador.sharedui.utils

import java.io.File

private val osName = System.getProperty("os.name")

/**
 * "Mac" matches anywhere in the name; any unrecognised OS throws during initialization.
 */
val targetOs: SystemOs = when {
    "Mac" in osName -> SystemOs.MACOS
    osName.startsWith("Win") -> SystemOs.WINDOWS
    osName.startsWith("Linux") -> SystemOs.LINUX
    else -> error("Unsupported OS: $osName")
}

val processName: String by lazy {
    ProcessHandle.current().info().command().map { File(it).name }.orElse("")
}

fun getCmdPath(): String {
    val comSpec = System.getenv("ComSpec")
    // ComSpec is used only if it contains "cmd.exe", matched case-sensitively.
    if (comSpec != null
        && "cmd.exe" in comSpec
    ) {
        return comSpec
    }
    return System.getenv("SystemRoot")?.let {
        "$it\\system32\\cmd.exe"
    } ?: "c:\\windows\\system32\\cmd.exe"
}

fun getPowerShellPath(): String {
    val systemRoot = System.getenv("SystemRoot")
    if (systemRoot != null) {
        return "$systemRoot\\system32\\WindowsPowerShell\\v1.0\\powershell.exe"
    }
    return "C:\\Windows\\system32\\WindowsPowerShell\\v1.0\\powershell.exe"
}
