/*
 * Replaces a browser's context menu: the default items are always cleared, and a reload item and a
 * debug item are added only when debug tools are enabled. Choosing the debug item opens a
 * developer-tools window near the owner frame's location, inspecting at the clicked coordinates.
 */
package org.nortador.desktopapp.view.chat.impl.kcef

import java.awt.Frame
import java.awt.Point

import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.callback.CefContextMenuParams
import org.cef.callback.CefMenuModel
import org.cef.handler.CefContextMenuHandler

class JcefContextMenuHandler(
    private var owner: Frame,
    private var chatDebugToolsEnabled: Boolean
) : CefContextMenuHandler {
    private var MENU_ID_DEBUG = 26500

    override fun onBeforeContextMenu(
        browser: CefBrowser?,
        frame: CefFrame?,
        params: CefContextMenuParams?,
        model: CefMenuModel?
    ) {
        // Clearing first leaves the menu with no items when debug tools are off.
        model!!.clear()
        if (chatDebugToolsEnabled) {
            // 103: CEF reload command that bypasses the cache
            model.addItem(103, "Reload")
            model.addItem(MENU_ID_DEBUG, "Debug")
        }
    }

    override fun onContextMenuCommand(
        browser: CefBrowser?,
        frame: CefFrame?,
        params: CefContextMenuParams?,
        commandId: Int,
        eventFlags: Int
    ): Boolean {
        if (commandId == 103) {
            browser!!.reloadIgnoreCache()
        } else if (commandId == MENU_ID_DEBUG) {
            val devToolsDlg: DevToolsDialog = DevToolsDialog(
                owner.getLocation(),
                browser!!,
                Point(params!!.getXCoord(), params!!.getYCoord())
            )
            devToolsDlg.setVisible(true)
        }
        // Returns true for every command, including unrecognised ones, so each is reported as
        // handled.
        return true
    }

    override fun onContextMenuDismissed(browser: CefBrowser?, frame: CefFrame?) {}
}
