/*
 * Names a key combination and the action it runs on a browser frame.
 */
package org.nortador.desktopapp.view.chat.impl.kcef

import java.util.function.Consumer

import org.cef.browser.CefFrame

data class JcefShortcut(
        val name: String,
        val keyCombo: String,
        val action: Consumer<CefFrame>,
)
