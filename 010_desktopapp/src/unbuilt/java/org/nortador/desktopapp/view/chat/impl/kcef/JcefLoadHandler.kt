package org.nortador.desktopapp.view.chat.impl.kcef

import kotlin.io.readBytes
import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.handler.CefLoadHandlerAdapter
import org.cef.network.CefRequest

/**
 * Injects the content of the file cef_web_bridge.js into the page both when loading starts and when it ends.
 */
internal class JcefLoadHandler : CefLoadHandlerAdapter() {

    private val bridge: String?

    init {
        val resource = javaClass.classLoader.getResource("cef_web_bridge.js")
        // Read once at construction; bridge stays null if the resource is missing.
        bridge = resource?.readBytes()?.toString(Charsets.UTF_8)
    }

    override fun onLoadStart(browser: CefBrowser?, frame: CefFrame?, transitionType: CefRequest.TransitionType?) {
        // Runs at both load start and load end, so the script executes twice per load and must
        // tolerate being re-run.
        browser!!.executeJavaScript(bridge, browser.url, 0)
    }

    override fun onLoadEnd(browser: CefBrowser?, frame: CefFrame?, httpStatusCode: Int) {
        browser!!.executeJavaScript(bridge, browser.url, 0)
    }
}
