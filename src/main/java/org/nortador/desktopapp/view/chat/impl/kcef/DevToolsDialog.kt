/*
 * Opens the DevTools of a CEF browser in an 800x600 window, placed 20 pixels right of and below
 * the given point and inspecting at inspectAt. Hiding the window disposes it.
 */
package org.nortador.desktopapp.view.chat.impl.kcef

import java.awt.BorderLayout
import java.awt.Point
import java.awt.event.ComponentAdapter
import java.awt.event.ComponentEvent
import javax.swing.JFrame
import org.cef.browser.CefBrowser

internal class DevToolsDialog(point: Point, browser: CefBrowser, inspectAt: Point?) :
    JFrame() {
    private var devTools: CefBrowser? = null

    init {
        layout = BorderLayout()

        setSize(800, 600)
        setLocation(point.x + 20, point.y + 20)

        devTools = browser.getDevTools(inspectAt)
        add(devTools!!.uiComponent)
        addComponentListener(object : ComponentAdapter() {
            override fun componentHidden(e: ComponentEvent) {
                dispose()
            }
        })
    }

    /**
     * Closes the DevTools browser before the frame itself is disposed. init always sets devTools,
     * so it is non-null here.
     */
    override fun dispose() {
        devTools!!.close(true);
        super.dispose();
    }
}
