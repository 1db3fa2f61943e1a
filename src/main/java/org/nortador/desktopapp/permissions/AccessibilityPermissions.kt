package org.nortador.desktopapp.permissions

import com.sun.jna.Library
import com.sun.jna.Native
import org.nortador.desktopapp.os.OS

/**
 * Whether the app may watch the keyboard: macOS asks the user to trust it; other hosts need no grant.
 */
class AccessibilityPermissions(private val hostOs: OS) {

    private interface ApplicationServices : Library {
        fun AXIsProcessTrusted(): Boolean
    }

    fun hasPermissions(): Boolean =
        hostOs != OS.MacOS || Native.load("ApplicationServices", ApplicationServices::class.java).AXIsProcessTrusted()
}
