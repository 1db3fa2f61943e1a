package org.nortador.solouihelper

enum class OperatingSystem { MacOS, Windows, Linux, Other }

/** The operating system this process runs on, read once from the os.name property. */
object OS {
    val os: OperatingSystem = System.getProperty("os.name").orEmpty().lowercase().let {
        when {
            it.startsWith("mac") -> OperatingSystem.MacOS
            it.startsWith("windows") -> OperatingSystem.Windows
            it.startsWith("linux") -> OperatingSystem.Linux
            else -> OperatingSystem.Other
        }
    }
}
