/*
 * Shows a browser's developer tools in a separate 800 by 600 window, offset 20 pixels right and
 * down from a given point; disposing the window also closes the tools browser.
 */
package org.nortador.desktopapp.view.chat.impl.kcef

import java.awt.BorderLayout
import java.awt.Point
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent

import javax.swing.JFrame

import org.cef.browser.CefBrowser

internal class DevToolsDialog(
    point: Point,
    browser: CefBrowser,
    inspectAt: Point?
) : JFrame() {
    private var devTools: CefBrowser? = null

    init {
        layout = BorderLayout()
        setSize(800, 600)
        setLocation(point.x + 20, point.y + 20)
        devTools = browser.getDevTools(inspectAt)
        add(devTools!!.uiComponent)
        addComponentListener(object : ComponentAdapter() {
            override fun componentHidden(e: ComponentEvent) {
                // Hiding the window triggers full disposal, so the tools browser is closed too.
                dispose()
            }
        })
    }

    override fun dispose() {
        devTools!!.close(true)
        super.dispose()
    }
}
