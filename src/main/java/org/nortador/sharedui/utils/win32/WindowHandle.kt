/*
 * Wraps a native window handle and queries User32 on every property read for the title, class,
 * bounds, owning process and focus state. setForeground first calls SetForegroundWindow directly.
 * If that throws, it retries with this thread's input attached to the current foreground window's
 * thread. restore uses the same attachment, and every attachment is undone in a finally block.
 */
package org.nortador.sharedui.utils.win32

import com.sun.jna.platform.win32.Kernel32Util
import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinUser
import com.sun.jna.ptr.IntByReference
import java.awt.Rectangle
import mu.KotlinLogging

private val logger = KotlinLogging.logger { }

public class WindowHandle(private val hWnd: WinDef.HWND) : Win32Locator {

    public val id: String
        get() = hWnd.toString()

    public val name: String
        get() = getString { user32.GetWindowText(hWnd, it, it.size) }

    public val rect: Rectangle
        get() {
            val rect = WinDef.RECT()
            User32.INSTANCE.GetWindowRect(hWnd, rect)
            return rect.toRectangle()
        }

    public val className: String
        get() = getString { user32.GetClassName(hWnd, it, it.size) }

    /**
     * GetWindowThreadProcessId returns the creating thread's id and writes the process id into the
     * by-reference out parameter.
     */
    public val process: ProcessInfo
        get() {
            val processId = IntByReference()
            val threadId = user32.GetWindowThreadProcessId(hWnd, processId)
            return ProcessInfo(processId.value, threadId)
        }

    public val isActive: Boolean
        get() = user32.GetActiveWindow() == hWnd

    public val isForeground: Boolean
        get() = user32.GetForegroundWindow() == hWnd

    public val isVisible: Boolean
        get() = user32.IsWindowVisible(hWnd)

    /**
     * Throws both when the call reports failure and when the window still isn't foreground
     * afterwards, so setForeground catches either case and retries.
     */
    private fun setForegroundInternal() {
        if (!user32.SetForegroundWindow(hWnd)) {
            throw IllegalStateException("$this SetForegroundWindow failed")
        }
        if (!isForeground) {
            throw IllegalStateException("$this Unexpectedly not in foreground after successful call to SetForegroundWindow")
        }
        logger.info { "$this SetForegroundWindow succeeded" }
    }

    public fun setForeground() {
        if (isForeground) {
            logger.info { "$this is already foreground" }
            return
        }
        try {
            setForegroundInternal()
        } catch (t: Throwable) {
            logger.warn { "$this initially failed to set to foreground: ${t.message} ..." }
            // If this second attempt also throws, the exception reaches the caller.
            withThreadInput {
                setForegroundInternal()
            }
        }
    }

    public fun moveToTopWithoutRequestingFocus() {
        user32.BringWindowToTop(hWnd)
    }

    public fun restore() {
        withThreadInput { user32.ShowWindow(hWnd, WinUser.SW_RESTORE) }
    }

    /**
     * Joins this thread's input to the foreground window's thread for the length of block. With no
     * foreground window, block runs unattached. A failed attach is only logged, and block still
     * runs.
     */
    private fun <T> withThreadInput(block: () -> T): T {
        val foregroundWindowHandle = user32.GetForegroundWindow()
        if (foregroundWindowHandle == null) {
            logger.info { "Foreground window == null, not attaching thread input" }
            return block()
        }

        val foregroundWindow = WindowHandle(foregroundWindowHandle)
        logger.info { "Attaching thread input to: $foregroundWindow ..." }

        val currentThreadId = WinDef.DWORD(kernel32.GetCurrentThreadId().toLong())
        // Uses the id of the thread that created the foreground window, as reported by
        // GetWindowThreadProcessId.
        val foregroundWindowThreadId = WinDef.DWORD(foregroundWindow.process.threadId.toLong())

        if (!user32.AttachThreadInput(currentThreadId, foregroundWindowThreadId, true)) {
            logger.warn { "Failed to attach thread input: ${Kernel32Util.getLastErrorMessage()}" }
        } else {
            logger.info { "Attached thread input" }
        }

        try {
            return block()
        } finally {
            // Detaching in finally keeps the two input queues from staying joined when block
            // throws.
            if (!user32.AttachThreadInput(currentThreadId, foregroundWindowThreadId, false)) {
                logger.warn { "Failed to detach thread input: ${Kernel32Util.getLastErrorMessage()}" }
            } else {
                logger.info { "Detached thread input" }
            }
        }
    }

    /**
     * Every property is read live, and the process part also opens the process to get its path.
     * Log messages embed this string inside lazy lambdas, so that cost is paid only when the level
     * is enabled.
     */
    override fun toString(): String {
        return "WindowInfo(" +
                "id='$hWnd', " +
                "text='$name', " +
                "className='$className', " +
                "rect=$rect, " +
                "isActive=$isActive, " +
                "isForeground=$isForeground, " +
                "isVisible=$isVisible, " +
                "threadId=$process" +
                ")"
    }
}
