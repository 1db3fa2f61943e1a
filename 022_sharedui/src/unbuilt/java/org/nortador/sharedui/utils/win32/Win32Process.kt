/*
 * Starts a Windows program through the kernel32 CreateProcess call without waiting for it, and
 * returns whether the launch succeeded. The command line is the quoted command followed by the
 * space-separated arguments, and a failure is logged with the last error code.
 */
package org.nortador.sharedui.utils.win32

import com.sun.jna.platform.win32.WinBase
import com.sun.jna.platform.win32.WinDef
import mu.KotlinLogging

object Win32Process: Win32Locator {
    private val logger = KotlinLogging.logger {  }

    fun createDetachedProcess(command: String, arguments: Array<String>): Boolean {
        val startupInfo = WinBase.STARTUPINFO()
        val processInformation = WinBase.PROCESS_INFORMATION()
        val result = kernel32.CreateProcess(
            command,
            (listOf("\"$command\"") + arguments).joinToString(" "),
            null,
            null,
            false,
            // CREATE_NO_WINDOW | CREATE_DEFAULT_ERROR_MODE
            WinDef.DWORD(0x0C000000L),
            null,
            null,
            startupInfo,
            processInformation)
        if (result) {
            // Closing these handles only releases this process's references; the launched child
            // keeps running.
            kernel32.CloseHandle(processInformation.hProcess)
            kernel32.CloseHandle(processInformation.hThread)
        } else {
            logger.error { "Error executing process: command: $command arguments: ${arguments.joinToString { "" }} error: ${kernel32.GetLastError()}" }
        }
        return result
    }
}
