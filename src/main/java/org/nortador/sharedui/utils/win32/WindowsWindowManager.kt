/*
 * Enumerates top-level windows through User32, either collecting all of them or stopping at the
 * first one a predicate accepts, and looks windows up by title or class with FindWindow.
 */
package org.nortador.sharedui.utils.win32

import com.sun.jna.Pointer
import com.sun.jna.platform.win32.WinDef.HWND

public object WindowsWindowManager : Win32Locator {
    public fun getWindows(): Set<WindowHandle> {
        val windows = mutableSetOf<WindowHandle>()
        user32.EnumWindows({ win: HWND, _: Pointer? ->
            windows += WindowHandle(win)
            true
        }, null)
        return windows.toSet()
    }

    public fun find(predicate: (WindowHandle) -> Boolean): WindowHandle? {
        var result: WindowHandle? = null
        user32.EnumWindows({ win: HWND, _: Pointer? ->
            val info = WindowHandle(win)
            if (predicate(info)) {
                result = info
                // Returning false from the callback stops EnumWindows, so only the first match is
                // kept.
                false
            } else {
                true
            }
        }, null)
        return result
    }

    public fun find(
        name: String? = null,
        className: String? = null,
    ): WindowHandle? {
        if (name == null && className == null) {
            return null
        }
        // A null filter is passed to FindWindow, which then matches any value for that field.
        return user32.FindWindow(className, name)?.let(::WindowHandle)
    }
}
