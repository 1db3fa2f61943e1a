/*
 * Gives each implementing class default access to the shared JNA User32, Kernel32 and Psapi
 * instances through a single interface.
 */
package org.nortador.sharedui.utils.win32

import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.Psapi
import com.sun.jna.platform.win32.User32

public interface Win32Locator {
    public val user32: User32
        get() = User32.INSTANCE

    public val kernel32: Kernel32
        get() = Kernel32.INSTANCE

    public val psApi: Psapi
        get() = Psapi.INSTANCE
}
