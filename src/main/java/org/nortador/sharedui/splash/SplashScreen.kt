package org.nortador.sharedui.splash

import java.awt.BorderLayout
import java.awt.Color
import java.awt.Component
import java.awt.Dimension
import java.awt.Font
import java.awt.Graphics
import java.awt.Graphics2D
import java.awt.Toolkit
import java.net.URL

import javax.swing.Box
import javax.swing.BoxLayout
import javax.swing.ImageIcon
import javax.swing.JFrame
import javax.swing.JLabel
import javax.swing.JPanel
import javax.swing.SwingConstants
import javax.swing.SwingUtilities
import javax.swing.Timer

import org.nortador.sharedui.res.ImageResources

/**
 * A Swing-based [JFrame] that shows a branded spinner while the app boots.
 */
class SplashScreen : JFrame() {

    private val splashBackgroundImageUrl = URL(ImageResources.splashBackground)
    private val loadingLabel = JLabel("Nortador is loading ... ", SwingConstants.CENTER).apply {
        foreground = Color.WHITE
        background = Color.WHITE
        // Converts 32 pixels to points for the screen's DPI. At 96 dpi, 2304 / 96 = 24 pt. Integer
        // division truncates.
        font = Font("CircularXX", Font.PLAIN, (32 * 72) / Toolkit.getDefaultToolkit().screenResolution)
    }
    private val spinnerIcon = ImageIcon(URL(ImageResources.splashSpinner))
    private val spinnerLabel = SpinnerLabel(spinnerIcon)

    private var t0: Long? = null

    /**
     * The Swing Timer fires on the EDT about every 16 ms, roughly 60 frames per second.
     */
    private val timer = Timer(MILLISECONDS_PER_FRAME) {
        val now = System.nanoTime()
        // The first tick sets the time origin; hide clears it.
        if (t0 == null)  t0 = now
        // The angle comes from elapsed time, not tick count, so late ticks don't slow the spin.
        // For example, 1.5 s gives 540 degrees, and the value grows without wrapping.
        spinnerLabel.angle = SPINNER_DEGREES_PER_SECOND * ((now - t0!!) / 1_000_000_000.0)
        spinnerLabel.repaint()
    }

    /**
     * Deserialized instances resolve to null.
     */
    private fun readResolve(): Any? = null

    init {
        // Set up the main window
        isUndecorated = true
        background = Color.BLUE


        // Make the splash screen half the size of the primary screen.
        // Center it over the screen.
        setSplashSizeAndPosition()

        layout = BorderLayout()

        // Create a panel to hold components and add the background image
        val panel1 = object : JPanel() {
            override fun paintComponent(g: Graphics?) {
                super.paintComponent(g)
                // Stretches the background to fill the panel's current bounds.
                g?.drawImage(Toolkit.getDefaultToolkit().getImage(splashBackgroundImageUrl),
                    0, 0, bounds.width, bounds.height, this)
            }
        }

        // Create a vertical layout for the panel
        panel1.layout = BoxLayout(panel1, BoxLayout.Y_AXIS)

        spinnerLabel.alignmentX = Component.CENTER_ALIGNMENT
        loadingLabel.alignmentX = Component.CENTER_ALIGNMENT

        panel1.add(Box.createVerticalGlue())

        panel1.add(spinnerLabel)
        panel1.add(loadingLabel)

        panel1.add(Box.createVerticalGlue())

        contentPane.add(panel1)
        // Start the rotation timer
        timer.start()
    }

    /**
     * Picks up half of the size for the splash screen.
     * Picks up the center position for the splash screen.
     */
    private fun setSplashSizeAndPosition() {
        val primaryScreen = Toolkit.getDefaultToolkit().screenSize
        // Half the screen in each dimension, offset by a quarter to center it. For example,
        // 1920x1080 gives 960x540 at (480, 270).
        val w = primaryScreen.width / 2
        val h = primaryScreen.height / 2
        val xPos = primaryScreen.width / 4
        val yPos = primaryScreen.height / 4
        setSize(w, h)
        setLocation(xPos, yPos)
    }

    private class SpinnerLabel(icon: ImageIcon) : JLabel(icon) {
        var angle = 0.0

        init {
            isOpaque = false
            background = Color(0, 0, 0, 0)
            preferredSize = Dimension(200, 200)
        }

        override fun paintComponent(g: Graphics) {
            // Rotates a copy so the transform doesn't carry into the caller's Graphics. The copy
            // is disposed after painting.
            val g2d = g.create() as Graphics2D
            // Pivots on the label's center, not its origin.
            g2d.rotate(Math.toRadians(angle), width / 2.0, height / 2.0)
            super.paintComponent(g2d)
            g2d.dispose()
        }
    }

    companion object {
        private const val SPINNER_DEGREES_PER_SECOND = 360.0
        private const val MILLISECONDS_PER_FRAME = 16

        // Singleton reference for access during hide
        private var instance: SplashScreen? = null

        /**
         * Shows the app splash during startup.
         * Must be called on the EDT since it manipulates [JFrame], but thread-safe ([^]).
         *
         * [^]: Enforces this by using `SwingUtilities.invokeLater`.
         */
        fun show() {
            SwingUtilities.invokeLater {
                val splashScreen = SplashScreen().apply {
                    isVisible = true
                }
                // Set on the EDT after showing. A hide queued after launch runs later, so it
                // sees this value.
                instance = splashScreen
            }
        }

        fun isSplashVisible(): Boolean = instance?.isVisible == true

        /**
         * Hides the previously-shown app startup splash.
         * Must be called on the EDT since it manipulates [JFrame], but thread-safe ([^]).
         *
         * [^]: Enforces this by using `SwingUtilities.invokeLater`.
         *
         * @param onHidden A lambda to invoke after the splash screen has been hidden.
         */
        fun hide(onHidden: () -> Unit = {}) {
            SwingUtilities.invokeLater {
                // If no splash exists, this is skipped, but onHidden still runs.
                instance?.apply {
                    isVisible = false
                    timer.stop()
                    t0 = null
                    dispose()
                }
                instance = null
                onHidden()
            }
        }

    }

}
