/*
 * Holds the process and thread ids reported for a window; each read of path opens the process,
 * asks for its module file name and closes the handle again.
 */
package org.nortador.sharedui.utils.win32

public class ProcessInfo(
    public val processId: Int,
    public val threadId: Int,
) : Win32Locator {
    public val path: String
        get() = getString(260) {
            // 0x0400 = PROCESS_QUERY_INFORMATION, 0x0010 = PROCESS_VM_READ
            val process = kernel32.OpenProcess(0x0400 or 0x0010, false, processId)
            psApi.GetModuleFileNameExW(process, null, it, it.size)
            // OpenProcess returns null when the process cannot be opened, so a handle is closed
            // only when one was actually obtained.
            if (process != null) {
                kernel32.CloseHandle(process)
            }
        }

    override fun toString(): String {
        return "ThreadId(processId=$processId, threadId=$threadId, path='$path')"
    }
}
