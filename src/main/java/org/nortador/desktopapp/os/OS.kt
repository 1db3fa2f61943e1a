package org.nortador.desktopapp.os

enum class OS {
    MacOS, Windows, Linux;

    fun isMacOS() = this == MacOS
    fun isWindows() = this == Windows
    fun isLinux() = this == Linux

    // Callers read these both as functions and as properties.
    @get:JvmName("macOS") val isMacOS get() = isMacOS()
    @get:JvmName("windows") val isWindows get() = isWindows()
    @get:JvmName("linux") val isLinux get() = isLinux()
}

enum class Arch { ARM, X86, UNKNOWN }
