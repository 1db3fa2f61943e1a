package org.nortador.desktopapp.view.chat.impl.kcef

import org.cef.browser.CefFrame

/**
 * Keyboard shortcuts and the frame actions they trigger
 */
internal val shortcuts = listOf(
        JcefShortcut("copy", "control C") { cefFrame -> cefFrame.copy() },
        JcefShortcut("paste", "control V") { cefFrame -> cefFrame.paste() },
        JcefShortcut("cut", "control X") { cefFrame -> cefFrame.cut() },
        JcefShortcut("undo", "control Z") { cefFrame -> cefFrame.undo() },
        JcefShortcut("redo", "control Y") { cefFrame -> cefFrame.redo() })
