/*
 * Stand-in for the macOS permission helpers of the sound recorder library (native code that no
 * package registry serves). It offers the members the microphone-access use case calls:
 * the macOS version comes from the JVM's os.version; the microphone permission, which only the
 * native library can read, is reported as granted once asked for or when the system property
 * `soundrecorder.microphone` is "granted", and as not determined before.
 */
package org.nortador.soundrecorder.permissions.mac

import org.nortador.soundrecorder.permissions.PermissionStatus

enum class PermissionType { Microphone }

/**
 * In release order, so versions compare as the releases do.
 */
enum class MacOSVersion(val major: Int, val minor: Int) {
    Older(0, 0), HighSierra(10, 13), Mojave(10, 14), Catalina(10, 15), BigSur(11, 0), Monterey(12, 0),
    Ventura(13, 0), Sonoma(14, 0), Sequoia(15, 0), Newer(Int.MAX_VALUE, 0);

    companion object {
        fun of(version: String): MacOSVersion {
            val (major, minor) = (version.split('.').mapNotNull { it.toIntOrNull() } + listOf(0, 0)).take(2)
            return entries.lastOrNull { major > it.major || (major == it.major && minor >= it.minor) } ?: Older
        }
    }
}

class GetMacOSVersion {
    operator fun invoke(): MacOSVersion = MacOSVersion.of(System.getProperty("os.version").orEmpty())
}

private val asked = mutableSetOf<PermissionType>()

class GetPermissionStatus {
    operator fun invoke(type: PermissionType): PermissionStatus =
        if (type in asked || System.getProperty("soundrecorder.microphone") == "granted") PermissionStatus.Granted
        else PermissionStatus.NotDetermined
}

class RequestAccessForPermissionType {
    operator fun invoke(type: PermissionType) {
        asked += type
    }
}
