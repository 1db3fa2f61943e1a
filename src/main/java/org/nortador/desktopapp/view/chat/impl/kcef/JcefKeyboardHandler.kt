/*
 * Turns CEF raw and regular key-down events into AWT KEY_PRESSED events and dispatches them on the
 * browser's UI component. Other event types are not forwarded.
 */
package org.nortador.desktopapp.view.chat.impl.kcef

import java.awt.event.KeyEvent
import org.cef.browser.CefBrowser
import org.cef.handler.CefKeyboardHandler
import org.cef.handler.CefKeyboardHandlerAdapter

/**
 * Re-dispatches key-down events from the browser to its UI component as AWT key presses.
 */
internal class JcefKeyboardHandler : CefKeyboardHandlerAdapter() {
    override fun onKeyEvent(browser: CefBrowser?, event: CefKeyboardHandler.CefKeyEvent?): Boolean {
        event?.let {
            if ((event.type == CefKeyboardHandler.CefKeyEvent.EventType.KEYEVENT_RAWKEYDOWN
                            || event.type == CefKeyboardHandler.CefKeyEvent.EventType.KEYEVENT_KEYDOWN)) {
                if (browser != null) {
                    // The AWT event takes CEF's modifiers, uses windows_key_code as its key code
                    // and keeps the character, timestamped with the current time.
                    browser.uiComponent.dispatchEvent(KeyEvent(
                            browser.uiComponent,
                            KeyEvent.KEY_PRESSED,
                            System.currentTimeMillis(),
                            event.modifiers,
                            event.windows_key_code,
                            event.character)
                    )
                }
            }
        }
        // Returns true whatever the input, including null events, key-up events and a null
        // browser.
        return true
    }
}
