/*
 * Pairs a process id with a thread id; each read of path opens the process, reads its module file
 * name, then closes the handle.
 */
package org.nortador.sharedui.utils.win32

class ProcessInfo(val processId: Int, val threadId: Int) : Win32Locator {
  val path get() = kernel32.OpenProcess(0x0400, false, processId).let { handle ->
    try {
      getString(260) { psApi.GetModuleFileNameExW(handle, null, it, it.size) }
    } finally {
      if (handle != null) kernel32.CloseHandle(handle)
    }
  }

  override fun toString() = "ThreadId(processId=$processId, threadId=$threadId, path='$path')"
}
