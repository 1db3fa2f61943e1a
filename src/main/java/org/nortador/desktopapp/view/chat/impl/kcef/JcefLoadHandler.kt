/*
 * Loads a bridge script from the classpath once per handler and runs it in the browser on every
 * load start and load end event. Load failures are passed on to a callback.
 */
package org.nortador.desktopapp.view.chat.impl.kcef

import org.cef.browser.CefBrowser
import org.cef.browser.CefFrame
import org.cef.handler.CefLoadHandler
import org.cef.handler.CefLoadHandlerAdapter
import org.cef.network.CefRequest

class JcefLoadHandler(private val onError: () -> Unit) : CefLoadHandlerAdapter() {

    // Script injected into every loaded page to expose the native bridge
    private val bridge = this.javaClass.classLoader.getResource("cef_web_bridge.js")?.readBytes()?.toString(
        Charsets.UTF_8
    )

    override fun onLoadStart(
        browser: CefBrowser?,
        frame: CefFrame?,
        transitionType: CefRequest.TransitionType?,
    ) {
        // Runs in the browser's main frame, with the current URL as the script origin, whichever
        // frame started loading.
        browser!!.executeJavaScript(bridge, browser.url, 0)
    }

    override fun onLoadEnd(
        browser: CefBrowser?,
        frame: CefFrame?,
        httpStatusCode: Int,
    ) {
        // The same script runs again here, so it must cope with being executed twice per load.
        browser!!.executeJavaScript(bridge, browser.url, 0)
    }

    override fun onLoadError(
        browser: CefBrowser?,
        frame: CefFrame?,
        errorCode: CefLoadHandler.ErrorCode?,
        errorText: String?,
        failedUrl: String?
    ) {
        super.onLoadError(browser, frame, errorCode, errorText, failedUrl)
        // The callback runs after the adapter's default handling and gets no error details.
        onError()
    }
}
