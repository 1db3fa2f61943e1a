package org.nortador.desktopapp.service.impl

import com.sun.jna.platform.win32.User32
import com.sun.jna.platform.win32.WinDef
import com.sun.jna.platform.win32.WinUser
import java.awt.Robot
import java.awt.event.KeyEvent.VK_3
import java.awt.event.KeyEvent.VK_CONTROL
import java.awt.event.KeyEvent.VK_L
import java.awt.event.KeyEvent.VK_META
import java.awt.event.KeyEvent.VK_PRINTSCREEN
import java.awt.event.KeyEvent.VK_Q
import java.awt.event.KeyEvent.VK_SHIFT
import java.awt.event.KeyEvent.VK_TAB
import java.awt.event.KeyEvent.VK_UP
import java.awt.event.KeyEvent.VK_WINDOWS
import mu.KotlinLogging
import org.nortador.desktopapp.config.StageConfig
import org.nortador.desktopapp.os.OS
import org.nortador.desktopapp.service.KeyboardService

/**
 * Presses keys through the AWT robot, made on the first key press (a headless JVM has none).
 */
class KeyboardServiceImpl(
    private val robot: Lazy<Robot>,
    private val hostOS: OS,
    private val stageConfig: StageConfig,
) : KeyboardService {
    private val logger = KotlinLogging.logger {}

    // Pressed in order, held for keyboardRobotPressedTime, released in reverse order
    override fun processCodes(keyCodes: List<Int>) {
        logger.debug { "Pressing keys $keyCodes" }
        with(robot.value) {
            keyCodes.forEach { keyPress(it) }
            delay(stageConfig.applicationConfig.keyboardRobotPressedTime.toInt())
            keyCodes.asReversed().forEach { keyRelease(it) }
        }
    }

    override fun scrollUp() = robot.value.mouseWheel(-SCROLL_NOTCHES)

    override fun scrollDown() = robot.value.mouseWheel(SCROLL_NOTCHES)

    override fun volumeUp() = volumeKey(VK_VOLUME_UP)

    override fun volumeDown() = volumeKey(VK_VOLUME_DOWN)

    override fun lockScreen() =
        processCodes(if (hostOS == OS.MacOS) listOf(VK_CONTROL, VK_META, VK_Q) else listOf(VK_WINDOWS, VK_L))

    override fun missionControl() = processCodes(
        when (hostOS) {
            OS.MacOS -> listOf(VK_CONTROL, VK_UP)
            OS.Windows -> listOf(VK_WINDOWS, VK_TAB)
            OS.Linux -> listOf(VK_WINDOWS)
        }
    )

    override fun takeScreenshot() = processCodes(
        when (hostOS) {
            OS.MacOS -> listOf(VK_META, VK_SHIFT, VK_3)
            OS.Windows -> listOf(VK_WINDOWS, VK_PRINTSCREEN)
            OS.Linux -> listOf(VK_PRINTSCREEN)
        }
    )

    // AWT has no media keys: Windows gets the virtual key through SendInput, other hosts set the
    // volume themselves.
    private fun volumeKey(virtualKey: Long) {
        if (hostOS != OS.Windows) {
            logger.warn { "No system volume key on $hostOS" }
            return
        }
        @Suppress("UNCHECKED_CAST")
        val inputs = WinUser.INPUT().toArray(2) as Array<WinUser.INPUT>
        inputs.forEachIndexed { index, input ->
            input.type = WinDef.DWORD(WinUser.INPUT.INPUT_KEYBOARD.toLong())
            input.input.setType("ki")
            input.input.ki.wVk = WinDef.WORD(virtualKey)
            input.input.ki.dwFlags = WinDef.DWORD(if (index == 0) 0L else KEYEVENTF_KEYUP)
        }
        User32.INSTANCE.SendInput(WinDef.DWORD(2), inputs, inputs[0].size())
    }

    private companion object {
        const val SCROLL_NOTCHES = 3
        const val VK_VOLUME_DOWN = 0xAEL
        const val VK_VOLUME_UP = 0xAFL
        const val KEYEVENTF_KEYUP = 2L
    }
}
