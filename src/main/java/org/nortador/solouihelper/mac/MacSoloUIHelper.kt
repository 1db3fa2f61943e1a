/*
 * Mac version of UIHelper, working on the shared Cocoa application through Rococoa. It hides,
 * unhides and activates the app, brings matching windows to the front, and sets an AWT system
 * property. minimize and restore do nothing and return 0.
 */
package org.nortador.solouihelper.mac

import org.nortador.solouihelper.UIHelper
import org.nortador.solouihelper.mac.foundation.NSApplication
import org.nortador.solouihelper.mac.foundation.NSWindow
import org.rococoa.Rococoa
import org.rococoa.cocoa.foundation.NSArray

class MacSoloUIHelper : UIHelper {
    override fun allowOverFullScreenApps() {
        System.setProperty("apple.awt.UIElement", "true")
    }

    override fun setWindowFlags(appName: String) {
        // In mac we have don't need to do anything to allow the Application to be over a full screen App on top.
        return
    }

    override fun unHide() {
        NSApplication.sharedApplication().unhide(null)
    }

    override fun deactivateWindow(): Int {
        NSApplication.sharedApplication().hide(null)
        return 0
    }

    override fun activateWindow() {
        NSApplication.sharedApplication().activateIgnoringOtherApps(true)
    }

    override fun moveToFront() {
        val array: NSArray? = NSApplication.sharedApplication().windows()
        if (array != null) {
            val windows = array
            if (windows.count() > 0) {
                for (i in 0 until windows.count()) {
                    val window = windows.objectAtIndex(i)
                    // Only windows whose text form contains glasswindow, in any letter case, are
                    // cast to NSWindow and made key and front; the others are left alone.
                    if (window.toString().lowercase().contains("glasswindow")) {
                        val window = Rococoa.cast(windows.objectAtIndex(i), NSWindow::class.java)
                        window.makeKeyAndOrderFront(null)
                    }
                }
            }
        }
    }

    override fun minimize(appName: String): Int = 0

    override fun restore(appName: String): Int = 0

    /**
     * The application is activated first and its matching windows are raised after; the title is
     * not used and the result is always 0.
     */
    override fun activateWindow(windowTitle: String): Int {
        activateWindow()
        moveToFront()
        return 0
    }

}
