/*
 * Detects the host OS and CPU architecture through JNA's Platform, computing each value lazily
 * once. hostRealArch differs from hostArch only for Intel processes on macOS, where a sysctl query
 * detects Rosetta translation and reports ARM. An unknown OS type throws an Error on first access.
 */
package org.nortador.desktopapp.os

import com.sun.jna.Platform

object HostOS {
    /**
     * Renames the JVM getter so it does not clash with the explicit getHostOs function.
     */
    @get:JvmName("hostOsValue")
    val hostOs: OS by lazy {
        when (Platform.getOSType()) {
            Platform.MAC -> OS.MacOS
            Platform.LINUX -> OS.Linux
            Platform.WINDOWS -> OS.Windows
            else -> throw Error("Unknown os type ${Platform.getOSType()}")
        }
    }

    fun getHostOs(): OS = hostOs

    val hostArch: Arch by lazy {
        when {
            Platform.isARM() -> Arch.ARM
            Platform.isIntel() -> Arch.X86
            else -> Arch.UNKNOWN
        }
    }

    /**
     * Real CPU architecture:
     * - ARM on Apple Silicon, natively or under Rosetta
     * - X86 on any Intel CPU
     * - ARM on other ARM (such as Raspberry Pi)
     */
    val hostRealArch: Arch by lazy {
        when {
            Platform.isARM() -> Arch.ARM
            Platform.isIntel() -> if (isRosetta) Arch.ARM else Arch.X86
            else -> Arch.UNKNOWN
        }
    }

    internal val isRosetta: Boolean by lazy {
        if (hostOs == OS.MacOS) isRosettaInternal() else false
    }

    internal fun isRosettaInternal(): Boolean {
        // Any first output line other than "0" counts as translated. A nonzero exit status or
        // empty output counts as not translated.
        val process = ProcessBuilder("sysctl", "-n", "sysctl.proc_translated").start()
        val output = process.inputStream.bufferedReader().readLines()

        return when (process.waitFor()) {
            0 -> if (output.isEmpty()) false else output[0] != "0"
            else -> false
        }
    }
}
