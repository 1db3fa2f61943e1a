/*
 * Replaces the browser's context menu. Every menu is emptied, and it gets a no-cache reload item
 * and a debug item with id 26500 only when chatDebugToolsEnabled is true. Choosing the debug item
 * opens a DevToolsDialog next to the owner frame.
 */
package org.nortador.desktopapp.view.chat.impl.kcef

import java.awt.Frame
import java.awt.Point
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.callback.CefContextMenuParams
import org.cef.callback.CefMenuModel
import org.cef.handler.CefContextMenuHandler
import org.nortador.sharedui.res.Strings

internal class JcefContextMenuHandler(private var owner: Frame, private var chatDebugToolsEnabled: Boolean) :
    CefContextMenuHandler {

    private val menuIdDebug = 26500

    override fun onBeforeContextMenu(
        browser: CefBrowser?,
        frame: CefFrame?,
        params: CefContextMenuParams?,
        model: CefMenuModel?
    ) {
        // Clearing first leaves the model empty when debug tools are disabled.
        model!!.clear()
        if (chatDebugToolsEnabled) {
            model.addItem(CefMenuModel.MenuId.MENU_ID_RELOAD_NOCACHE, Strings.CHATVIEW_DEBUG_MENU_RELOAD)
            model.addItem(menuIdDebug, Strings.CHATVIEW_DEBUG_MENU_DEBUG)
        }
    }

    override fun onContextMenuCommand(
        browser: CefBrowser?,
        frame: CefFrame?,
        params: CefContextMenuParams?,
        commandId: Int,
        eventFlags: Int
    ): Boolean {
        when (commandId) {
            CefMenuModel.MenuId.MENU_ID_RELOAD_NOCACHE -> browser!!.reloadIgnoreCache()
            menuIdDebug -> {
                val location = owner.location
                // The owner frame's location anchors the dialog, which DevToolsDialog then offsets
                // by 20 pixels. The click coordinates become the inspect point.
                val devToolsDlg = DevToolsDialog(location, browser!!, Point(params!!.xCoord, params.yCoord))
                devToolsDlg.isVisible = true
            }
        }

        // Returns true for every command id, including ids that match neither case above.
        return true
    }

    override fun onContextMenuDismissed(browser: CefBrowser?, frame: CefFrame?) {
    }
}
