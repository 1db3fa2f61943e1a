/*
 * Starts an external program through Kernel32.CreateProcess with no window, keeps no handle to it,
 * and returns whether the launch succeeded. When the launch fails, it logs the command, the
 * arguments and the Win32 error code.
 */
package org.nortador.sharedui.utils.win32

import com.sun.jna.platform.win32.WinBase
import com.sun.jna.platform.win32.WinDef
import mu.KotlinLogging

public object Win32Process : Win32Locator {
    private val logger = KotlinLogging.logger { }

    public fun createDetachedProcess(command: String, arguments: Array<String>): Boolean {
        val startupInfo = WinBase.STARTUPINFO()
        val processInformation = WinBase.PROCESS_INFORMATION()
        // The command line repeats the quoted command as argument zero, and the arguments follow
        // unquoted, joined by single spaces.
        val result = kernel32.CreateProcess(
            command,
            (listOf("\"$command\"") + arguments).joinToString(" "),
            null,
            null,
            false,
            // CREATE_DEFAULT_ERROR_MODE | CREATE_NO_WINDOW
            WinDef.DWORD(0x0C000000L),
            null,
            null,
            startupInfo,
            processInformation
        )
        // Both returned handles are closed at once, so the child runs on by itself and this
        // process holds nothing open for it.
        if (result) {
            kernel32.CloseHandle(processInformation.hProcess)
            kernel32.CloseHandle(processInformation.hThread)
        } else {
            logger.error { "Error executing process: " +
                    "command: $command " +
                    "arguments: ${arguments.joinToString(" ")} " +
                    "error: ${kernel32.GetLastError()}" }
        }
        return result
    }
}
