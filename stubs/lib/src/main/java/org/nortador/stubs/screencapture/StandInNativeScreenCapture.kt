/*
 * Stand-in for the native screen capture library (libScreenCapture on macOS, SoloNativeUIHelperNG
 * on Windows), which Linux lacks. It lists the JavaFX screens and captures a part of one with the
 * JavaFX robot into a PNG file, whose path it returns as the native library does.
 */
package org.nortador.stubs.screencapture

import java.io.File
import java.util.concurrent.FutureTask
import javafx.application.Platform
import javafx.embed.swing.SwingFXUtils
import javafx.scene.robot.Robot
import javax.imageio.ImageIO
import org.nortador.solouihelper.Screen
import org.nortador.solouihelper.SoloNativeScreenCaptureHelper

internal object StandInNativeScreenCapture : SoloNativeScreenCaptureHelper {
    private fun <T> onFx(block: () -> T): T =
        if (Platform.isFxApplicationThread()) block() else FutureTask(block).also { Platform.runLater(it) }.get()

    override fun getScreenCount(): Int = onFx { javafx.stage.Screen.getScreens().size }

    override fun getScreen(i: Int, screen: Screen) {
        val bounds = onFx { javafx.stage.Screen.getScreens()[i].bounds }
        screen.width = bounds.width
        screen.height = bounds.height
        screen.frameX = bounds.minX
        screen.frameY = bounds.minY
        screen.frameW = bounds.width
        screen.frameH = bounds.height
    }

    override fun captureScreen(screen: Screen, x: Int, y: Int, w: Int, h: Int): String {
        val image = onFx { Robot().getScreenCapture(null, screen.frameX + x, screen.frameY + y, w.toDouble(), h.toDouble()) }
        val file = File.createTempFile("screen-capture", ".png")
        ImageIO.write(SwingFXUtils.fromFXImage(image, null), "png", file)
        return file.absolutePath
    }
}
