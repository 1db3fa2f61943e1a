package org.nortador.sharedui.utils.win32

class ProcessInfo(val processId: Int, val threadId: Int) : Win32Locator {
  /**
   * Evaluated on every read, so each access opens the process and queries its path again.
   */
  val path get() = getString(260) { psApi.GetModuleFileNameExW(kernel32.OpenProcess(0x0400, false, processId), null, it, it.size) }

  override fun toString() = "ThreadId(processId=$processId, threadId=$threadId, path='$path')"
}
