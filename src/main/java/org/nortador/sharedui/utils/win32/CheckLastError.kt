package org.nortador.sharedui.utils.win32

import com.sun.jna.platform.win32.Kernel32
import com.sun.jna.platform.win32.Win32Exception
import com.sun.jna.platform.win32.WinDef

/**
 * Throws the thread's last Win32 error when a Win32 call reports failure.
 */
fun checkLastError(result: WinDef.BOOL) {
    if (!result.booleanValue()) throw Win32Exception(Kernel32.INSTANCE.GetLastError())
}
