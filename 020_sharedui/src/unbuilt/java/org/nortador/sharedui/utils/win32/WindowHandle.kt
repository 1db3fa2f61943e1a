/*
 * Wraps a native window handle and reads its title, class, bounds, owning process and focus state
 * through fresh Win32 calls on each access. setForeground makes a plain foreground request first
 * and, if that throws, retries inside withThreadInput. withThreadInput attaches this thread's
 * input to the foreground window's thread around a block and detaches it afterwards.
 */
package org.nortador.sharedui.utils.win32

import com.sun.jna.platform.win32.Kernel32Util
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinUser
import com.sun.jna.ptr.IntByReference
import java.awt.Rectangle
import mu.KotlinLogging

class WindowHandle(internal val hWnd: WinDef.HWND) : Win32Locator {
  val id get() = hWnd.toString()

  val name get() = getString { user32.GetWindowText(hWnd, it, it.size) }

  val rect: Rectangle get() = user32.run { WinDef.RECT().also { User32.INSTANCE.GetWindowRect(hWnd, it) }.toRectangle() }

  val className get() = getString { user32.GetClassName(hWnd, it, it.size) }

  /**
   * GetWindowThreadProcessId returns the thread id and writes the process id into the reference,
   * so one call yields both.
   */
  val process get() = user32.run {
    val processId = IntByReference()
    val threadId = GetWindowThreadProcessId(hWnd, processId)
    ProcessInfo(processId.value, threadId)
  }

  val isActive get() = user32.run { hWnd == GetActiveWindow() }
  val isForeground get() = user32.run { hWnd == GetForegroundWindow() }
  val isVisible get() = user32.run { IsWindowVisible(hWnd) }

  /**
   * Throws IllegalStateException through error both when the call reports failure and when the
   * window is still not foreground afterwards, which is what triggers the retry in setForeground.
   */
  private fun setForegroundInternal() = when {
    user32.SetForegroundWindow(hWnd).not() -> error("$this SetForegroundWindow failed")
    isForeground.not() -> error("$this Unexpectedly not in foreground after successful call to SetForegroundWindow")
    else -> logger.info { "$this SetForegroundWindow succeeded" }
  }

  fun setForeground() = when {
    isForeground         -> logger.info { "$this is already foreground" }
    else ->try {
      setForegroundInternal()
    }
    catch (t: Throwable) {
      logger.warn { "$this initially failed to set to foreground: ${t.message} ..." }
      withThreadInput {
        setForegroundInternal()
      }
    }
  }

  fun moveToTopWithoutRequestingFocus() {
    user32.BringWindowToTop(hWnd)
  }

  fun restore() {
    withThreadInput { user32.ShowWindow(hWnd, WinUser.SW_RESTORE) }
  }

  /**
   * Runs [block] with our thread input attached to that of the foreground HWND
   * */
  private fun <T> withThreadInput(block: () -> T) = when (val foregroundWindow = user32.GetForegroundWindow()) {
    // With no foreground window there is nothing to attach to, so the block runs directly.
    null -> {
      logger.info { "Foreground window == null, not attaching thread input" }
      block()
    }
    else -> WindowHandle(foregroundWindow).let { targetHandle ->

      logger.info { "Attaching thread input to: $targetHandle ..." }

      kernel32.GetCurrentThreadId().run {
        WinDef.DWORD(toLong())
      }.let { currentThreadId ->
        WinDef.DWORD(targetHandle.process.threadId.toLong()).let { targetThreadId ->

          when {
            // A failed attach is only logged; the block still runs unattached.
            user32.AttachThreadInput(currentThreadId, targetThreadId, true).not() -> logger.warn { "Failed to attach thread input: ${Kernel32Util.getLastErrorMessage()}" }
            else                                                                  -> logger.info { "Attached thread input" }
          }

          try {
            block()
          }
          finally {
            // Detach is attempted even if the block throws or the attach failed.
            when {
              user32.AttachThreadInput(currentThreadId, targetThreadId, false).not() -> logger.warn { "Failed to detach thread input: ${Kernel32Util.getLastErrorMessage()}" }
              else                                                                   -> logger.info { "Detached thread input" }
            }
          }
        }
      }
    }
  }

  /**
   * Each interpolated property makes new Win32 calls, and the process part also opens the process
   * to read its path, so logging this object is not free.
   */
  override fun toString() = "WindowInfo(id='$hWnd', text='$name', className='$className', rect=$rect, isActive=$isActive, isForeground=$isForeground, isVisible=$isVisible, threadId=$process)"
}

private val logger = KotlinLogging.logger {}
